/*
 * Shared building blocks for the wallet's screens: themed containers, buttons, label rows, loading
 * and empty states, a QR image, a screenshot guard, and helpers that open links, copy text and
 * phrase errors. The composables read colours and type from MaterialTheme, with Gold, Warning and
 * Mono from the app theme, so they must run under the theme that App sets up. ScreenScaffold
 * reuses the single back-icon lambda from BackIcon. QrCode caches its bitmap for each data string.
 * SecureWindow keeps FLAG_SECURE set only for as long as it stays in composition.
 */
package org.dorrevel.wallet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.net.Uri
import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.dorrevel.wallet.theme.Gold
import org.dorrevel.wallet.theme.Mono
import org.dorrevel.wallet.theme.Warning

/** A raised, rounded container whose content is laid out as a column. */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 20.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes before fillMaxWidth, so any width or padding the caller sets
    // bounds the card.
    Surface(
        modifier.fillMaxWidth(),
        shape = RoundedCornerShape(cornerRadius),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        // The content runs in this Column's scope, which is why the slot is typed ColumnScope, and
        // 8 dp separates its children.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/** A boxed message: plain, a warning, or a destructive (error) one, with an optional title. */
@Composable
fun Notice(text: String, warning: Boolean = false, title: String? = null, destructive: Boolean = false) {
    // destructive is tested first, so a notice marked both destructive and warning shows in the
    // error colour.
    val accent = when {
        destructive -> MaterialTheme.colorScheme.error
        warning -> Warning
        else -> MaterialTheme.colorScheme.primary
    }
    // One accent colour drives the fill at 12% alpha, the border at 50% alpha and the title text.
    // The body text stays onSurface.
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = accent.copy(alpha = 0.12f),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.5f)),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // With no title, the column holds only the body line.
            title?.let { Text(it, color = accent, style = MaterialTheme.typography.titleMedium) }
            Text(text, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** The main action of a screen; while [busy] it shows a spinner and takes no taps. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
) {
    // A busy button is disabled even when enabled is true, so repeated taps while work runs do
    // nothing.
    Button(onClick, modifier.fillMaxWidth().height(52.dp), enabled = enabled && !busy) {
        if (busy) {
            // The spinner and gap come before the label inside the button's row, so the label
            // shifts right while busy.
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/** An outlined action; [destructive] draws it in the error colour. */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true, destructive: Boolean = false) {
    val color = if (destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    // Only the border colour is chosen here for the disabled state; disabled text takes
    // ButtonDefaults' own disabled colour.
    OutlinedButton(
        onClick,
        Modifier.fillMaxWidth().height(52.dp),
        enabled = enabled,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = color),
        border = BorderStroke(1.dp, if (enabled) color else MaterialTheme.colorScheme.outlineVariant),
    ) {
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * The suppressions allow this cast from the Java Function2 type to a composable lambda type. The
 * value is read once and shared by every ScreenScaffold.
 */
@Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
private val backIcon = BackIcon.INSTANCE.getBackIcon() as @Composable () -> Unit

/** A pushed screen: a top bar with a back button over a scrolling column. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScreenScaffold(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The Scaffold's padding is applied outside the scroll, so content clears the top bar. The 20
    // dp padding comes after verticalScroll, so it sits inside the scrolled area and scrolls with
    // the content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = content,
        )
    }
}

/** A label on the left and its value on the right. */
@Composable
fun LabelValue(
    label: String,
    value: String,
    color: Color = Color.Unspecified,
    emphasize: Boolean = false,
    mono: Boolean = false,
) {
    // SpaceBetween pushes the value to the right edge. The value's 12 dp start padding keeps a gap
    // when a long label meets a long value.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // Color.Unspecified, the default, lets the chosen style or the surrounding content colour
        // decide the value's colour.
        Text(
            value,
            Modifier.padding(start = 12.dp),
            color = color,
            style = when {
                // mono is checked first, so a value that is both mono and emphasized is drawn in
                // Mono, not titleMedium.
                mono -> Mono
                emphasize -> MaterialTheme.typography.titleMedium
                else -> MaterialTheme.typography.bodyMedium
            },
            textAlign = TextAlign.End,
        )
    }
}

/** A spinner, with an optional line under it. */
@Composable
fun LoadingBlock(text: String? = null) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The spinner is always Gold, whatever the theme's primary colour is.
        CircularProgressIndicator(color = Gold)
        text?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

/** An icon, a title and a line, for a list with nothing in it. */
@Composable
fun EmptyState(icon: ImageVector, title: String, text: String) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A null description keeps the icon out of accessibility, so screen readers announce only
        // the title and text.
        Icon(icon, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

/** The app's own icon names. */
object PdfWalletSymbols {
    /**
     * A getter, so screens refer to the material Newspaper icon through this name.
     */
    val News: ImageVector get() = Icons.Filled.Newspaper
}

/** The coin's logo. No art ships with the app, so it is a plain gold disc. */
@Composable
fun CoinLogo(size: Dp) {
    // The background is drawn with CircleShape, so the square of side size shows a gold circle of
    // that diameter.
    Box(Modifier.size(size).background(Gold, CircleShape))
}

/** [data] as a QR code, dark modules on white, drawn [size] wide. */
@Composable
fun QrCode(data: String, size: Dp) {
    // Keyed on data, so the code is re-encoded only when data changes. A new size alone reuses the
    // bitmap, because scaling happens in Image.
    val image = remember(data) {
        // Width and height 0 give one pixel per module, quiet zone included.
        val matrix = QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 0, 0)
        // The bitmap is sized from the matrix, since the module count grows with the length of
        // data.
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        for (x in 0 until matrix.width) {
            for (y in 0 until matrix.height) {
                // matrix[x, y] is true for a dark module, so each set bit becomes a black pixel.
                bitmap.setPixel(x, y, if (matrix[x, y]) AndroidColor.BLACK else AndroidColor.WHITE)
            }
        }
        // The remembered ImageBitmap is what later compositions reuse.
        bitmap.asImageBitmap()
    }
    // FilterQuality.None scales with nearest-neighbour sampling, so enlarging the
    // one-pixel-per-module bitmap keeps module edges sharp instead of blurred.
    Image(image, "QR code", Modifier.size(size), filterQuality = FilterQuality.None)
}

/** Keeps the window out of screenshots and the recents preview while this screen shows. */
@Composable
fun SecureWindow() {
    // window is null when no activity hosts the composition, and the effect then does nothing.
    val window = LocalActivity.current?.window
    // Keyed on window, so a changed window gets the flag cleared from the old window before it is
    // set on the new one. Leaving composition also clears it.
    DisposableEffect(window) {
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
}

/** The hosting activity, which the biometric prompt needs. */
@Composable
fun fragmentActivity(): FragmentActivity = LocalActivity.current as FragmentActivity

/** Opens [url] in the browser. */
fun openUrl(context: Context, url: String) {
    // The URL is parsed as given. If no app can handle the intent, startActivity throws
    // ActivityNotFoundException to the caller.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/** Puts [text] on the clipboard under [label]. */
fun copyToClipboard(context: Context, label: String, text: String) {
    // setPrimaryClip replaces whatever was on the clipboard with this one plain-text item.
    context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(label, text))
}

/** A line for the user: the error's own message, or its type when it has none. */
fun Throwable.userMessage(): String = message ?: javaClass.simpleName
