package ci.sotaci.scanner.scan

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

/**
 * Analyseur image : décode les codes QR et Code 93 et transmet
 * à [onBarcode] la valeur brute du premier code non vide de l'image.
 */
class BarcodeAnalyzer(
    private val onBarcode: (String) -> Unit
) : ImageAnalysis.Analyzer {

    /**
     * Only QR and Code 93 are decoded, so other symbologies in the frame are never reported.
     */
    private val scanner: BarcodeScanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_CODE_93)
            .build()
    )

    override fun analyze(imageProxy: ImageProxy) {
        val media = imageProxy.image
        // With no media image nothing can be decoded, but the proxy must still be closed or the
        // analysis stream stops delivering frames.
        if (media == null) {
            imageProxy.close()
            return
        }
        try {
            // Decoding is asynchronous, so the proxy is closed in the complete listener rather
            // than here. Closing it earlier would release the frame while it is still being read.
            scanner.process(
                InputImage.fromMediaImage(media, imageProxy.imageInfo.rotationDegrees)
            )
                .addOnSuccessListener { codes ->
                    codes.firstOrNull { !it.rawValue.isNullOrBlank() }
                        ?.rawValue?.let(onBarcode)
                }
                .addOnCompleteListener { imageProxy.close() }
        } catch (e: Exception) {
            // Un échec de décodage libère l'image pour ne pas caler le flux caméra.
            imageProxy.close()
        }
    }
}
