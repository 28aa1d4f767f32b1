// Stand-in for the WebView provider's FileChooserParams.parseResult, which a phone's browser
// engine serves and Robolectric lacks: the picked Uris of a chooser's answer. Registered for every
// Robolectric run in src/test/resources/robolectric.properties.
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        /** The Uris that the chooser picked (its clip data, else its data); null on cancel or none picked. */
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData
            val uris = if (clip != null) List(clip.itemCount) { clip.getItemAt(it).uri } else listOfNotNull(data.data)
            return uris.filterNotNull().toTypedArray().takeIf { it.isNotEmpty() }
        }
    }
}
