/*
 * Adapts a per-Character span function to index form. For index p2 it passes the grid span scope
 * through unchanged, together with items[p2], and returns the GridItemSpan that function produces.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class SearchGridItemSpanLookup(
    private val span: Function2<LazyGridItemSpanScope, Character, GridItemSpan>,
    private val items: List<Character>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan {
        return span.invoke(p1, items[p2])
    }
}
