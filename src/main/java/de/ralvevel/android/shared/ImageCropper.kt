/*
 * Shows a dialog that previews a picked image and, on confirm, saves a centered square JPEG copy
 * of it in the app cache and returns that file's Uri. The confirm button starts
 * createCenterSquareImageUri in the composition's coroutine scope. That function switches to the
 * IO dispatcher, decodes the image through decodeBitmap, cuts the largest centered square,
 * compresses it to a file and recycles the bitmaps. The busy flag and error text are shared by the
 * buttons, the dismiss handler and the button label, and both reset when imageUri changes.
 */
package de.ralvevel.android.shared

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil3.compose.AsyncImage
import de.ralvevel.android.R
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ImageCropConfirmDialog(
    imageUri: Uri,
    title: String,
    onDismiss: () -> Unit,
    onCropped: (Uri) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on imageUri, so a different image starts with a cleared busy flag and no leftover
    // error.
    val isWorking = remember(imageUri) { mutableStateOf(false) }
    val error = remember(imageUri) { mutableStateOf<String?>(null) }
    val resources = LocalResources.current
    val context = LocalContext.current

    Dialog(
        onDismissRequest = {
            if (!isWorking.value) {
                onDismiss()
            }
        }
    ) {
        GTQCardSurface {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium
                )

                Text(
                    text = resources.getString(R.string.crop_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // ContentScale.Crop fills the box and trims the overflow around the center, giving
                // a preview close to the centered square that the upload produces.
                AsyncImage(
                    model = imageUri,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .size(260.dp),
                    contentScale = ContentScale.Crop
                )

                error.value?.let { errorText ->
                    Text(
                        text = errorText,
                        color = MaterialTheme.colorScheme.error
                    )
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = onDismiss,
                        enabled = !isWorking.value,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(resources.getString(R.string.action_cancel))
                    }

                    Button(
                        onClick = {
                            scope.launch {
                                // Set before the suspend call so both buttons disable and the
                                // label switches to crop_preparing at once.
                                isWorking.value = true
                                error.value = null
                                // Any exception from decoding, cropping or writing becomes the
                                // shown error, and a throwable without a localized message falls
                                // back to crop_prepare_failed.
                                runCatching {
                                    createCenterSquareImageUri(
                                        context = context,
                                        sourceUri = imageUri
                                    )
                                }.onSuccess { croppedUri ->
                                    onCropped(croppedUri)
                                }.onFailure { throwable ->
                                    error.value = throwable.localizedMessage
                                        ?: resources.getString(R.string.crop_prepare_failed)
                                }
                                // Reached on both outcomes, so onCropped is called while isWorking
                                // is still true.
                                isWorking.value = false
                            }
                        },
                        enabled = !isWorking.value,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(
                            if (isWorking.value) {
                                resources.getString(R.string.crop_preparing)
                            } else {
                                resources.getString(R.string.crop_upload)
                            }
                        )
                    }
                }
            }
        }
    }
}

suspend fun createCenterSquareImageUri(
    context: Context,
    sourceUri: Uri
): Uri = withContext(Dispatchers.IO) {
    val sourceBitmap = decodeBitmap(context = context, sourceUri = sourceUri)
    // The side is the shorter edge, and the offsets center it. For a 4000x3000 image, size is
    // 3000, offsetX is 500 and offsetY is 0.
    val size = min(sourceBitmap.width, sourceBitmap.height)
    // Because size is the minimum, these differences are never negative, so coerceAtLeast never
    // changes the value.
    val offsetX = ((sourceBitmap.width - size) / 2).coerceAtLeast(0)
    val offsetY = ((sourceBitmap.height - size) / 2).coerceAtLeast(0)
    val croppedBitmap = Bitmap.createBitmap(sourceBitmap, offsetX, offsetY, size, size)

    // The millisecond timestamp gives each crop its own cache file. Nothing here deletes earlier
    // files.
    val outputFile = File(
        context.cacheDir,
        "gtq-crop-${System.currentTimeMillis()}.jpg"
    )
    // Writes at JPEG quality 90, and use closes the stream even if compress throws.
    FileOutputStream(outputFile).use { stream ->
        croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
    }

    // Bitmap.createBitmap may return the source itself when the crop covers the whole bitmap, as
    // with an already square image. This identity check keeps that one bitmap from being recycled
    // twice.
    if (croppedBitmap !== sourceBitmap) {
        croppedBitmap.recycle()
    }
    sourceBitmap.recycle()

    Uri.fromFile(outputFile)
}

private fun decodeBitmap(
    context: Context,
    sourceUri: Uri
): Bitmap {
    // From API 28, ImageDecoder reads the content Uri, and the allocator is set to a
    // software-backed bitmap instead of a hardware one.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val source = ImageDecoder.createSource(context.contentResolver, sourceUri)
        ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    } else {
        // On older versions, BitmapFactory decodes the stream. A null result makes error throw
        // IllegalStateException with crop_read_failed, which the dialog then shows as its message.
        context.contentResolver.openInputStream(sourceUri).use { input ->
            BitmapFactory.decodeStream(input)
        } ?: error(context.getString(R.string.crop_read_failed))
    }
}
