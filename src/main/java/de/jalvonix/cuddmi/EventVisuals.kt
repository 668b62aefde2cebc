/*
 * Draws the seasonal event screens: gift artwork, the rotating prize wheel, tier badges, a bubble
 * preview tile and a prize result card. Gift ids are the shared key, and giftArtResource turns
 * each into a drawable used by every composable here. EventWheel pairs each index of
 * eventWheelGifts with one 45° slice, so that list's order decides which art and labels sit on
 * which slice. Prices and the limited flag come from giftsCatalog, and badge titles come from
 * eventRewardTiers.
 */
package de.jalvonix.cuddmi

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import kotlin.math.cos
import kotlin.math.sin

/**
 * Maps a gift id to its drawable; any id not listed, including an empty one, falls back to
 * event_no_prize, so callers never get a missing resource.
 */
fun giftArtResource(id: String) = when (id) {
    "pumpkin" -> R.drawable.gift_pumpkin
    "ghost" -> R.drawable.gift_ghost
    "heart" -> R.drawable.gift_heart
    "letter" -> R.drawable.gift_letter
    "fairytale" -> R.drawable.gift_fairytale
    "camera" -> R.drawable.gift_camera
    "mood" -> R.drawable.gift_mood
    else -> R.drawable.event_no_prize
}

@Composable
fun GiftArt(id: String, modifier: Modifier = Modifier, contentDescription: String? = null) {
    Image(
        painter = painterResource(giftArtResource(id)),
        contentDescription = contentDescription,
        modifier = modifier,
    )
}

/**
 * Draws a square wheel whose slices, tick marks, labels and gift art all turn together by rotation
 * degrees, with a fixed hub and pointer drawn over them. At rotation 0, index 0 of eventWheelGifts
 * sits straight up, under the pointer.
 */
@Composable
fun EventWheel(rotation: Float, modifier: Modifier = Modifier) {
    val dark = Color(0xFF271142)
    val edge = Color(0xFF8C71B6)
    val rim = Color(0xFFA66CDC)
    val orange = Color(0xFFE78936)

    BoxWithConstraints(
        modifier = modifier
            .aspectRatio(1f)
            .semantics { contentDescription = "Glücksrad mit acht Geschenken und Mengenfeldern" },
        contentAlignment = Alignment.Center,
    ) {
        // Only this inner Box is rotated, so both the Canvas and the gift columns below turn
        // together; the hub Canvas after it stays still.
        Box(modifier = Modifier.fillMaxSize().graphicsLayer { rotationZ = rotation }) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val outer = Offset(size.width / 2f, size.height / 2f)
                // The wheel radius is kept under half the side so the backing disk at 1.075 r and
                // the lights fit; on a 900 px canvas r is about 412 px.
                val r = size.minDimension * .458f
                val tl = Offset(outer.x - r, outer.y - r)
                val arc = Size(r * 2f, r * 2f)
                drawCircle(dark, radius = r * 1.075f)
                drawCircle(rim, radius = r * 1.075f, style = Stroke(width = 2.dp.toPx()))
                // Each slice starts 112.5° before straight up so that its middle lands at i*45 -
                // 90 (angles run clockwise from 3 o'clock). For example, i = 2 sweeps from -22.5°
                // to 22.5°, centred on 3 o'clock.
                repeat(8) { i ->
                    val start = i * 45f - 112.5f
                    // Slice 3 is highlighted; the others alternate between two purples by parity.
                    val slice = when {
                        i == 3 -> orange
                        i % 2 == 0 -> Color(0xFF3B2C70)
                        else -> Color(0xFF49347E)
                    }
                    drawArc(slice, start, 45f, true, tl, arc)
                    drawArc(edge, start, 45f, true, tl, arc, style = Stroke(width = 1.dp.toPx()))
                    // The quantity ticks sit 7.5° either side of the slice centre, between 0.85 r
                    // and r, and they separate the three quantity labels; slices 3 and 4 carry no
                    // ticks.
                    if (i != 3 && i != 4) {
                        listOf(-7.5f, 7.5f).forEach { offset ->
                            val angle = Math.toRadians((i * 45 - 90 + offset).toDouble())
                            val dir = Offset(cos(angle).toFloat(), sin(angle).toFloat())
                            drawLine(edge, outer + dir * (r * .85f), outer + dir * r, strokeWidth = 1.dp.toPx())
                        }
                    }
                }
                drawCircle(edge, radius = r * .85f, style = Stroke(width = 1.dp.toPx()))
                // A platform Paint is used because text is drawn through nativeCanvas. Its size
                // scales with the canvas, about 24 px at 900 px wide.
                val nativeText = Paint(Paint.ANTI_ALIAS_FLAG)
                nativeText.textSize = size.width * .027f
                nativeText.textAlign = Paint.Align.CENTER
                nativeText.color = android.graphics.Color.rgb(229, 216, 255)

                eventWheelGifts.forEachIndexed { i, id ->
                    // The main prize and empty slots get a label instead of quantity marks
                    if (id == "camera" || id.isEmpty()) {
                        // The label sits on the slice centre line at 0.92 r; the main-prize label
                        // is additionally turned -45° around its own anchor.
                        val angle = Math.toRadians((i * 45 - 90).toDouble())
                        val p = outer + Offset(cos(angle).toFloat(), sin(angle).toFloat()) * (r * .92f)
                        val label = if (id == "camera") "Hauptpreis" else "Kein Preis"
                        val degrees = if (id == "camera") -45f else 0f
                        withTransform({ rotate(degrees, p) }) {
                            // Shifting the baseline down by 0.35 of the text size roughly centres
                            // the glyphs on p vertically.
                            drawContext.canvas.nativeCanvas.drawText(label, p.x, p.y + nativeText.textSize * .35f, nativeText)
                        }
                    } else {
                        // The quantities ×1, ×2 and ×5 go at -15°, 0° and +15° from the slice
                        // centre, which puts them between and beside the ticks drawn above.
                        listOf(1, 2, 5).forEachIndexed { j, quantity ->
                            val angle = Math.toRadians((i * 45 - 90 + (j - 1) * 15).toDouble())
                            val p = outer + Offset(cos(angle).toFloat(), sin(angle).toFloat()) * (r * .925f)
                            drawContext.canvas.nativeCanvas.drawText(
                                "×$quantity", p.x, p.y + nativeText.textSize * .35f, nativeText,
                            )
                        }
                    }
                }

                // The gold ring is stroked exactly on r, so it covers the outer ends of the slice
                // edges and ticks.
                drawCircle(Brush.linearGradient(listOf(Color(0xFFFFE577), Color(0xFFFF9F25), Color(0xFFFFE577))), radius = r, style = Stroke(width = 7.dp.toPx()))
                drawCircle(Color(0xFFFFF19C), radius = r * 1.013f, style = Stroke(width = 1.dp.toPx()))
                // There are 16 lights, two per slice, every 22.5°, starting straight up. Each one
                // is a soft glow with a bright core on the ring.
                repeat(16) { i ->
                    val angle = Math.toRadians((i * 22.5 - 90).toDouble())
                    val p = outer + Offset(cos(angle).toFloat(), sin(angle).toFloat()) * r
                    drawCircle(Brush.radialGradient(listOf(Color(0xCCFFBE55), Color.Transparent), p, size.width * .043f), radius = size.width * .043f, center = p)
                    drawCircle(Color(0xFFFFF7D4), radius = size.width * .015f, center = p)
                }
            }

            eventWheelGifts.forEachIndexed { i, id ->
                val angle = Math.toRadians((i * 45 - 90).toDouble())
                // Each gift column is pushed out from the centre along its slice's middle angle by
                // 0.306 of the width, about 92 dp on a 300 dp wheel, inside the rotated Box.
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .offset(x = (cos(angle) * .306).toFloat() * this@BoxWithConstraints.maxWidth, y = (sin(angle) * .306).toFloat() * this@BoxWithConstraints.maxWidth),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    GiftArt(id, Modifier.size(this@BoxWithConstraints.maxWidth * .166f))
                    // If the id has no catalog entry, gift is null: the chip then shows the star
                    // and a price of 0.
                    val gift = giftsCatalog.find { it.id == id }
                    Row(
                        Modifier.clip(RoundedCornerShape(8.dp)).background(Color(0xAA1E1039)).padding(horizontal = 5.dp, vertical = 1.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The star is shown only for priced gifts. Event-only gifts show
                        // "Begrenzt" without it, and the leading space in the price text separates
                        // the number from the star.
                        if (gift == null || !gift.eventOnly) Image(painterResource(R.drawable.icon_gift_star), null, Modifier.size(10.dp), colorFilter = ColorFilter.tint(Color(0xFF8BC8FF)))
                        Text(
                            if (gift != null && gift.eventOnly) "Begrenzt" else " ${gift?.price ?: 0}",
                            fontSize = 9.sp, color = Color(0xFFFFE5BE),
                        )
                    }
                }
            }
        }

        // Drawn after the rotated Box and outside it, so the glow, hub disc and upward pointer
        // stay fixed while the wheel turns. The pointer tip is 0.155 of the width above the centre
        // and its base is at 0.103.
        Canvas(Modifier.fillMaxSize()) {
            val r = size.width * .105f
            val center = Offset(size.width / 2f, size.height / 2f)
            drawCircle(Brush.radialGradient(listOf(Color(0xFFFFBE40), Color.Transparent), center, r * 1.5f), radius = r * 1.5f)
            drawCircle(Color(0xFF5A210D), radius = r)
            drawCircle(Color(0xFFFFB62F), radius = r, style = Stroke(width = 2.dp.toPx()))
            val top = center + Offset(0f, -size.width * .155f)
            val tri = Path().apply {
                moveTo(top.x, top.y)
                lineTo(center.x - size.width * .033f, center.y - size.width * .103f)
                lineTo(center.x + size.width * .033f, center.y - size.width * .103f)
                close()
            }
            drawPath(tri, Color(0xFFFFBB38))
            drawPath(tri, Color(0xFFFFF2BD), style = Stroke(width = 1.5f.dp.toPx()))
        }
        // The pumpkin art comes last, so it sits on top of the hub disc.
        GiftArt("pumpkin", Modifier.size(maxWidth * .205f))
    }
}

/**
 * Tiers 1 to 4 get their own badge, and every other value shows badge 5.
 */
@Composable
fun EventBadge(tier: Int, modifier: Modifier = Modifier) {
    val resource = when (tier) {
        1 -> R.drawable.event_badge_1
        2 -> R.drawable.event_badge_2
        3 -> R.drawable.event_badge_3
        4 -> R.drawable.event_badge_4
        else -> R.drawable.event_badge_5
    }
    // first throws if no entry in eventRewardTiers has this tier, so tier must match one even
    // though any value picks an image.
    Image(
        painter = painterResource(resource),
        contentDescription = "Eventabzeichen · ${eventRewardTiers.first { it.tier == tier }.title}",
        modifier = modifier,
    )
}

/**
 * A fixed 70 dp tile: an outlined 38×30 dp frame in the middle, with the pumpkin anchored to the
 * bottom-right corner and overlapping it.
 */
@Composable
fun EventBubblePreview(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(70.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF432815), Color(0xFF80501E))))
            .border(1.dp, Color(0xFFD69D4F), RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.size(38.dp, 30.dp).border(1.dp, peach, RoundedCornerShape(10.dp)))
        GiftArt("pumpkin", Modifier.size(30.dp).align(Alignment.BottomEnd))
    }
}

/**
 * Shows one prize: its art, its name looked up in giftsCatalog and its quantity. An empty giftId
 * shows the no-prize art, "Kein Preis" and "Leider kein Gewinn".
 */
@Composable
fun EventRewardCard(prize: EventPrize, modifier: Modifier = Modifier) {
    val gift = giftsCatalog.find { it.id == prize.giftId }
    Column(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFF30204F))
            .border(1.dp, Color(0xFF77619C), RoundedCornerShape(14.dp))
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GiftArt(prize.giftId, Modifier.size(66.dp))
        Text(gift?.name ?: "Kein Preis", fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 2)
        // Only an empty giftId swaps the quantity for the no-win text. A non-empty id missing from
        // the catalog still shows "×quantity" under the "Kein Preis" name.
        Text(if (prize.giftId.isEmpty()) "Leider kein Gewinn" else "×${prize.quantity}", color = peach, fontSize = 12.sp)
    }
}
