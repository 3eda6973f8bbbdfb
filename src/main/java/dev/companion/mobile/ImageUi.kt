/*
 * Shows chat images held by a ChatRepository, as inline message images and as a full-screen
 * preview, and draws the chat wallpaper. PrivateImage and ImagePreview both get their bitmap from
 * privateBitmap. That helper loads the bitmap off the main thread and reports it as loading,
 * loaded or failed, and each caller then picks a spinner, an error mark or the image. The preview
 * hands a loaded bitmap to ZoomableImage, whose drag and pinch gestures keep scale and offset
 * state that Float.offset clamps to the viewport. ChatWallpaper stands apart and reads only an
 * Appearance.
 */
package dev.companion.mobile

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.math.min

/** One path for both chat thumbnails and the full preview. */
@Composable
private fun privateBitmap(repository: ChatRepository, id: String): Pair<Bitmap?, Boolean> {
    // Both states are keyed by id, so a new id starts again from null and not failed instead of
    // showing the previous image or error.
    val bitmap = remember(id) { mutableStateOf<Bitmap?>(null) }
    val failed = remember(id) { mutableStateOf(false) }
    // The load runs once per id and is cancelled when the caller leaves composition or the id
    // changes; writing either state recomposes the caller.
    LaunchedEffect(id) {
        try {
            bitmap.value = withContext(Dispatchers.IO) { repository.loadPrivateBitmap(id) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen or switching id is not recorded
            // as a failed load.
            throw e
        } catch (_: Exception) {
            // Any other exception from the load marks the image as failed, and the bitmap stays
            // null.
            failed.value = true
        }
    }
    // First is the bitmap, null until loaded; second is true only after a load threw.
    return bitmap.value to failed.value
}

/**
 * Inline message image. With clickable set and the bitmap loaded, it is drawn at its own aspect
 * ratio; otherwise a rounded tile shows the image, an error icon or a spinner.
 */
@Composable
fun PrivateImage(
    repository: ChatRepository,
    id: String,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    clickable: Boolean = false,
) {
    val (bitmap, failed) = privateBitmap(repository, id)
    // Until the bitmap arrives, or if the load fails, a clickable image keeps a fixed 180 by 120
    // dp tile.
    if (clickable && bitmap != null) {
        FittedMessageImage(bitmap, modifier, onClick)
        return
    }
    // A non-null onClick makes the tile tappable even when clickable is false; clickable only
    // controls the fixed size and the switch to FittedMessageImage.
    Box(
        modifier = modifier
            .then(if (clickable) Modifier.size(180.dp, 120.dp) else Modifier)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // A loaded bitmap wins, then failure, and anything else counts as still loading.
        when {
            bitmap != null -> Image(
                bitmap.asImageBitmap(),
                contentDescription = "消息图片",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            failed -> Icon(
                Icons.Outlined.BrokenImage,
                contentDescription = "图片暂不可用",
            )
            else -> CircularProgressIndicator(
                Modifier.size(22.dp),
                strokeWidth = 2.dp,
            )
        }
    }
}

/**
 * Draws the bitmap at its own aspect ratio, at most 280.dp wide.
 */
@Composable
fun FittedMessageImage(
    bitmap: Bitmap,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    BoxWithConstraints(modifier.widthIn(max = 280.dp)) {
        // Width is the smallest of the space available, 280 dp, and 380 dp times width over
        // height, which caps the height at 380 dp. A 1000 by 2000 bitmap (ratio 0.5) gets 190 dp
        // wide and 380 dp tall; a 2000 by 1000 one (ratio 2) gets 280 dp wide and 140 dp tall when
        // the parent allows 280 dp.
        val width = minOf(maxWidth, 280.dp, 380.dp * (bitmap.width.toFloat() / bitmap.height))
        Image(
            bitmap.asImageBitmap(),
            contentDescription = "消息图片",
            modifier = Modifier
                .width(width)
                .height(width / (bitmap.width.toFloat() / bitmap.height))
                .testTag("message-image")
                .clip(RoundedCornerShape(10.dp))
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Full-screen viewer for one image, loaded through the same privateBitmap path as the inline tile;
 * close runs both on a dismiss request and on the close button.
 */
@Composable
fun ImagePreview(repository: ChatRepository, id: String, close: () -> Unit) {
    val (bitmap, failed) = privateBitmap(repository, id)
    // Full-screen dialog, not limited to the platform's default width.
    Dialog(close, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            Modifier.fillMaxSize(),
            color = Color(0xff11151a),
            contentColor = Color.White,
        ) {
            Box(Modifier.fillMaxSize()) {
                when {
                    bitmap != null -> ZoomableImage(bitmap)
                    // A failed load shows a message in place of the image.
                    failed -> Text(
                        "图片无法加载，或已过期。",
                        Modifier
                            .align(Alignment.Center)
                            .padding(24.dp),
                    )
                    else -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                }
                // Placed after the content in the Box so it is drawn on top of the image;
                // statusBarsPadding keeps it clear of the status bar.
                FilledTonalIconButton(
                    close,
                    Modifier
                        .align(Alignment.TopStart)
                        .statusBarsPadding()
                        .padding(8.dp),
                ) { Icon(Icons.Outlined.Close, "关闭") }
            }
        }
    }
}

/**
 * Full-screen image that can be dragged and zoomed, kept within the viewport.
 */
@Composable
fun ZoomableImage(bitmap: Bitmap) {
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .testTag("image-preview"),
    ) {
        // Viewport size in pixels, the same units as the bitmap size and the gesture offsets.
        val density = LocalDensity.current
        val viewportWidth = with(density) { maxWidth.toPx() }
        val viewportHeight = with(density) { maxHeight.toPx() }
        // Scale and offset reset to 1 and zero whenever the bitmap or the viewport size changes,
        // for example on rotation.
        var scale by remember(bitmap, viewportWidth, viewportHeight) { mutableFloatStateOf(1f) }
        var offset by remember(bitmap, viewportWidth, viewportHeight) { mutableStateOf(Offset.Zero) }
        // The factor ContentScale.Fit applies to fit the whole bitmap in the viewport. A 2000 by
        // 1000 bitmap in a 1080 by 2000 viewport gives min(0.54, 2.0) = 0.54.
        val fitScale = min(viewportWidth / bitmap.width, viewportHeight / bitmap.height)
        // The pointerInput keys restart both gesture handlers when the bitmap or viewport changes,
        // so their captured sizes and fitScale stay current.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(bitmap, viewportWidth, viewportHeight) {
                    detectDragGestures { change, amount ->
                        change.consume()
                        // Dragging pans: the new offset is the old one plus the drag delta,
                        // clamped at the current scale.
                        offset = scale.offset(
                            offset + amount, bitmap, viewportWidth, viewportHeight, fitScale,
                        )
                    }
                }
                .pointerInput(bitmap, viewportWidth, viewportHeight) {
                    // Only the zoom factor of the pinch is used; panning is left to the drag
                    // handler.
                    detectTransformGestures { _, _, zoom, _ ->
                        val next = scale * zoom
                        // Scale stays between 1 and 4: a pinch taking 3.5 by 1.5 to 5.25 stores 4,
                        // and zooming out below 1 stores 1.
                        scale = next.coerceIn(1f, 4f)
                        offset = next.offset(
                            offset, bitmap, viewportWidth, viewportHeight, fitScale,
                        )
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "完整图片",
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // graphicsLayer scales about the centre of the layer, which is also where
                        // ContentScale.Fit places the image, so the clamp can treat the image as
                        // centred.
                        scaleX = scale
                        scaleY = scale
                        translationX = offset.x
                        translationY = offset.y
                    },
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * Chat background: the wallpaper, if set, under a black dimming layer.
 */
@Composable
fun ChatWallpaper(appearance: Appearance, modifier: Modifier = Modifier) {
    val bitmap = appearance.wallpaper
    Box(
        modifier.background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // Without a wallpaper, only the theme background shows and no dimming layer is drawn.
        if (bitmap != null) {
            // matchParentSize fills the Box as the caller's modifier sizes it, without letting the
            // image set that size; fit chooses letterboxing over cropping.
            Image(
                bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = if (appearance.fit) ContentScale.Fit else ContentScale.Crop,
            )
            // A black layer whose alpha is appearance.dim, drawn over the wallpaper to darken it.
            Box(
                Modifier
                    .matchParentSize()
                    .background(Color.Black.copy(alpha = appearance.dim)),
            )
        }
    }
}

/** Clamps the offset so the scaled image does not move past the viewport edges. */
private fun Float.offset(
    value: Offset,
    bitmap: Bitmap,
    viewportWidth: Float,
    viewportHeight: Float,
    fitScale: Float,
): Offset {
    // The receiver is the zoom scale; the drawn size is the bitmap size times fitScale times the
    // zoom.
    val drawnWidth = bitmap.width * fitScale * this
    val drawnHeight = bitmap.height * fitScale * this
    // Half the overflow past the viewport, as a number no greater than zero; an image narrower
    // than the viewport gets 0 and is held centred. With a 1080 px viewport and a 2160 px drawn
    // width, minX is -540, so x may range from -540 to 540.
    val minX = min(viewportWidth - drawnWidth, 0f) / 2f
    val minY = min(viewportHeight - drawnHeight, 0f) / 2f
    // Each axis is clamped symmetrically about zero because zero offset leaves the image centred.
    return Offset(value.x.coerceIn(minX, -minX), value.y.coerceIn(minY, -minY))
}
