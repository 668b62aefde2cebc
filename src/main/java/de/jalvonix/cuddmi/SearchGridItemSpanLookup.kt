/*
 * Adapts a per-Character span function to index form. For an index it passes the grid span scope
 * through unchanged, together with items[index], and returns the GridItemSpan that function
 * produces.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class SearchGridItemSpanLookup(
    private val span: Function2<LazyGridItemSpanScope, Character, GridItemSpan>,
    private val items: List<Character>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span.invoke(scope, items[index])
    }
}
