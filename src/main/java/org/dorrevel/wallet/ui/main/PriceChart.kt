/*
 * Draws a gold price line over time, with a shaded fill beneath it, or a centered message when
 * fewer than two points exist. The time and price ranges are computed once, and the local
 * functions x and y use them to map each point to canvas coordinates. The fill path copies the
 * line path and closes it along the bottom edge. A dot marks the final point.
 */
package org.dorrevel.wallet.ui.main

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.dorrevel.wallet.data.PricePoint
import org.dorrevel.wallet.theme.Gold

/**
 * Price-history line chart. With fewer than two points there is no line to draw,
 * so a placeholder message is shown instead.
 */
@Composable
fun PriceChart(points: List<PricePoint>, height: Dp, modifier: Modifier = Modifier) {
    if (points.size < 2) {
        Box(modifier.fillMaxWidth().height(height), contentAlignment = Alignment.Center) {
            Text(
                "Collecting price history.\n" +
                    "The app records the pool price about every 30 minutes.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
        return
    }
    val gridColor = MaterialTheme.colorScheme.outlineVariant
    Canvas(modifier.fillMaxWidth().height(height)) {
        // The horizontal range comes only from the first and last points, so the list is expected
        // in time order.
        val t0 = points.first().timeMs.toFloat(); val t1 = points.last().timeMs.toFloat()
        val lo0 = points.minOf { it.usd }; val hi0 = points.maxOf { it.usd }
        // Floor the vertical range at 2% of the price so a flat line sits mid-chart instead of being
        // stretched edge-to-edge. A real move larger than 2% still fills the chart.
        val mid = (lo0 + hi0) / 2
        // Example: prices from 100 to 101 give a raw span of 1 and a mid of 100.5. The 2% floor of
        // 2.01 wins, so the line uses only about half the height. The 1e-18 keeps span above zero
        // when every price is zero, so y never divides by zero.
        val span = maxOf(hi0 - lo0, maxOf(0.02 * mid, 1e-18))
        val lo = mid - span / 2
        val padY = 6.dp.toPx()
        // When all timestamps are equal, every point sits at the horizontal center instead of
        // dividing by zero.
        fun x(p: PricePoint) = if (t1 == t0) size.width / 2 else ((p.timeMs - t0) / (t1 - t0)) * size.width
        // Higher prices map to smaller y, and padY keeps a 6 dp margin above and below the line.
        fun y(p: PricePoint) = padY + (1f - ((p.usd - lo) / span).toFloat()) * (size.height - 2 * padY)
        // horizontal gridlines
        for (g in 1..3) {
            // Gridlines sit at fixed quarter heights, unrelated to the price values.
            val yy = size.height * g / 4
            drawLine(gridColor, Offset(0f, yy), Offset(size.width, yy), strokeWidth = 1f)
        }
        val line = Path().apply {
            points.forEachIndexed { i, p -> if (i == 0) moveTo(x(p), y(p)) else lineTo(x(p), y(p)) }
        }
        // The fill drops straight down from the last point, runs along the bottom edge and closes
        // back to the first point.
        val fill = Path().apply { addPath(line); lineTo(x(points.last()), size.height); lineTo(x(points.first()), size.height); close() }
        drawPath(fill, Brush.verticalGradient(listOf(Gold.copy(alpha = 0.35f), Gold.copy(alpha = 0f))))
        drawPath(line, Gold, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        drawCircle(Gold, radius = 4.dp.toPx(), center = Offset(x(points.last()), y(points.last())))
    }
}
