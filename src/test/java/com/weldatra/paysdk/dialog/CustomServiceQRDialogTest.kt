/*
 * Robolectric tests that show CustomServiceQRDialog through a real Activity's fragment manager and
 * find its views by resource name via ResourceUtil. The dialog reads its texts and URLs from the
 * ConfigManager singleton, which outlives each test, so setUp resets the fields these tests depend
 * on before building a fresh Activity. The show, click and qrDrawableAfter helpers each end by
 * idling the main looper, so assertions see the work the dialog posted. The cases cover texts and
 * the single tagged instance, closing, loading the QR image, saving with and without permission,
 * and how the service page handles links.
 */
package com.weldatra.paysdk.dialog

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.weldatra.paysdk.config.ConfigManager
import com.weldatra.paysdk.utils.ResourceUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class CustomServiceQRDialogTest {

    /**
     * This is the process-wide singleton, so values written by an earlier test are still present
     * here.
     */
    private val config = ConfigManager.getInstance()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // Title, button and both URLs are set to null so the layout's defaults and the plain save
        // path apply; the content text is set because the first test expects exactly this string.
        config.serviceText = "扫码添加客服"
        config.titleText = null
        config.buttonText = null
        config.serviceUrl = null
        config.qrImageUrl = null
        // setup() drives the Activity to resumed, so the fragment manager can commit the dialog's
        // transaction.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun show(): CustomServiceQRDialog {
        val dialog = CustomServiceQRDialog.show(activity.fragmentManager)
        // Commits the show transaction now; without it, dialog.view would still be null when the
        // tests read it.
        activity.fragmentManager.executePendingTransactions()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    private fun <T : View> find(dialog: CustomServiceQRDialog, name: String): T =
        dialog.view!!.findViewById(ResourceUtil.getResourceId(activity, "id", name))

    private fun click(dialog: CustomServiceQRDialog, name: String) {
        find<View>(dialog, name).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun qrDrawableAfter(dialog: CustomServiceQRDialog, millis: Long): Drawable {
        // Sleeps in real time so background loading can finish, then idles the looper to run
        // whatever result it posted.
        Thread.sleep(millis)
        shadowOf(Looper.getMainLooper()).idle()
        return find<ImageView>(dialog, "mengchuang_service_qr_img").drawable
    }

    @Test
    fun showUsesLayoutDefaultsThenConfiguredTextsAndKeepsOneInstance() {
        val first = show()
        assertTrue(first.dialog.isShowing)
        assertFalse(first.isCancelable)
        assertEquals(ResourceUtil.getResourceId(activity, "style", "MCSFDialog"), first.theme)
        assertEquals("扫码添加客服", find<TextView>(first, "mengchuang_service_qr_content").text.toString())
        assertEquals("联系客服", find<TextView>(first, "title_tv").text.toString())
        assertEquals("保存二维码", find<TextView>(first, "mengchuang_service_qr_save").text.toString())

        config.titleText = "在线客服"
        config.buttonText = "打开客服"
        val second = show()
        // Showing a second time removes the first instance, so only one dialog is ever attached.
        assertFalse(first.isAdded)
        assertSame(second, activity.fragmentManager.findFragmentByTag("CustomServiceQRDialog"))
        assertEquals("在线客服", find<TextView>(second, "title_tv").text.toString())
        assertEquals("打开客服", find<TextView>(second, "mengchuang_service_qr_save").text.toString())
    }

    @Test
    fun closeImageDismissesAndRemovesTheDialogAlsoAfterRecreation() {
        val dialog = show()
        click(dialog, "close_iv")
        assertFalse(dialog.isAdded)
        assertNull(activity.fragmentManager.findFragmentByTag("CustomServiceQRDialog"))

        // A separate controller is kept so it can be recreated; closing must also work on the
        // instance the fragment manager restores.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        activity = controller.get()
        show()
        activity = controller.recreate().get()
        click(activity.fragmentManager.findFragmentByTag("CustomServiceQRDialog") as CustomServiceQRDialog, "close_iv")
        assertNull(activity.fragmentManager.findFragmentByTag("CustomServiceQRDialog"))
    }

    @Test
    fun qrImageIsFetchedFromUrlAndABadUrlKeepsTheDefault() {
        val file = File.createTempFile("qr-image", ".png")
        // A 40 by 30 PNG, whose width of 40 later tells a loaded bitmap apart from the default
        // drawable.
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        config.qrImageUrl = file.toURI().toString()
        val dialog = show()
        // Polls up to 50 times at 100 ms, about 5 s in all; if no BitmapDrawable appears,
        // firstOrNull gives null and the cast below fails.
        val drawable = (1..50).asSequence().map { qrDrawableAfter(dialog, 100) }.firstOrNull { it is BitmapDrawable }
        assertEquals(40, (drawable as BitmapDrawable).bitmap.width)

        config.qrImageUrl = File(file.parentFile, "missing-qr.png").toURI().toString()
        // A missing file leaves the layout's GradientDrawable in place even after 500 ms.
        assertTrue(qrDrawableAfter(show(), 500) is GradientDrawable)
    }

    @Test
    fun saveWithoutPermissionRequestsItAndSavesNothing() {
        click(show(), "mengchuang_service_qr_save")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // Nothing is written to the package-named folder under external storage while the request
        // is pending.
        assertFalse(File(Environment.getExternalStorageDirectory(), activity.packageName).exists())
    }

    @Test
    fun saveWithPermissionWritesPngAndAsksTheMediaScanner() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(show(), "mengchuang_service_qr_save")
        val files = File(Environment.getExternalStorageDirectory(), activity.packageName).listFiles()!!
        assertEquals(1, files.size)
        assertTrue(files[0].name.matches(Regex("Screenshot_\\d+\\.png")))
        // The first byte of a PNG signature is not text, so bytes 1 to 3 are compared with the
        // ASCII letters PNG.
        assertTrue(files[0].readBytes().copyOfRange(1, 4).contentEquals("PNG".toByteArray()))
        // single() also checks that exactly one broadcast was sent.
        val scan = shadowOf(activity.application).broadcastIntents.single()
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.action)
        assertEquals(Uri.fromFile(files[0]), scan.data)
        assertEquals("图片保存成功", ShadowToast.getTextOfLatestToast())
    }

    // Only getUrl() is read on this path, so every call answers the URI.
    private fun request(url: String) = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(WebResourceRequest::class.java)
    ) { _, _, _ -> Uri.parse(url) } as WebResourceRequest

    @Test
    fun saveWithServiceUrlShowsTheServicePageAndOpensAppLinks() {
        // With a service URL set, the save button opens the page in a WebView rather than saving
        // the image.
        config.serviceUrl = "https://service.example.com/chat"
        val dialog = show()
        click(dialog, "mengchuang_service_qr_save")
        val root = dialog.view as ViewGroup
        // The WebView is added as a direct child of the dialog's root, and exactly one is
        // expected.
        val webView = (0 until root.childCount).map { root.getChildAt(it) }.single { it is WebView } as WebView
        assertEquals("https://service.example.com/chat", shadowOf(webView).lastLoadedUrl)

        val client = shadowOf(webView).webViewClient
        // Returning true means the client handled the link itself by starting an ACTION_VIEW
        // activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("weixin://dl/chat")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("weixin://dl/chat"), started.data)

        // From here on, startActivity throws when no activity matches the intent, so these schemes
        // take the not-installed path and show a toast.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("alipays://platformapi/startapp")))
        assertEquals("支付宝未安装", ShadowToast.getTextOfLatestToast())
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mqq://im/chat")))
        assertEquals("QQ未安装", ShadowToast.getTextOfLatestToast())
        // Plain https links return false, so the WebView keeps loading them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://service.example.com/next")))
    }
}
