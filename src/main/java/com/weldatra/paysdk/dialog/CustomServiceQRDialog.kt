/*
 * Shows a customer-service dialog that cannot be cancelled from outside, fills its text, title and
 * button label from ConfigManager, and loads a QR image from a configured URL on a worker thread.
 * The companion show() replaces any dialog already registered under the same tag, then adds a new
 * one. The main button takes one of two paths. With no serviceUrl it saves the displayed QR image
 * as a PNG in a folder named after the package on external storage and asks the media scanner to
 * index it. Otherwise it loads serviceUrl in a WebView added to the dialog's view, where links
 * matching isQqLink, isWeixinLink or isAlipayLink are passed to other apps by intent.
 */
package com.weldatra.paysdk.dialog

import android.Manifest
import android.app.DialogFragment
import android.app.FragmentManager
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.weldatra.open.ToastUtil
import com.weldatra.paysdk.config.ConfigManager
import com.weldatra.paysdk.utils.ResourceUtil
import com.weldatra.paysdk.utils.StringUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

class CustomServiceQRDialog : DialogFragment() {

    companion object {
        @JvmStatic
        fun show(fragmentManager: FragmentManager): CustomServiceQRDialog {
            val tag = "CustomServiceQRDialog"

            // A repeated call dismisses and removes the earlier dialog under this tag, so a second
            // copy is not stacked on top of it.
            val dialogFragment = fragmentManager.findFragmentByTag(tag) as? CustomServiceQRDialog
            if (dialogFragment != null) {
                dialogFragment.dismiss()
                // commitAllowingStateLoss does not throw if the activity has already saved its
                // state, at the cost that the removal may be lost on restore.
                fragmentManager.beginTransaction().remove(dialogFragment).commitAllowingStateLoss()
            }

            val dialog = CustomServiceQRDialog()
            dialog.show(fragmentManager, tag)
            return dialog
        }
    }

    private lateinit var qrImageView: ImageView

    private lateinit var fm: FragmentManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The close button reads fm. It is set here, as an instance that the system recreates,
        // after a rotation say, does not pass through show().
        fm = fragmentManager
        setStyle(DialogFragment.STYLE_NO_FRAME, ResourceUtil.getResourceId(activity, "style", "MCSFDialog"))
        // Back presses and outside taps do not close the dialog, so the close button's listener is
        // the path to dismiss it.
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater!!.inflate(
            ResourceUtil.getResourceId(activity, "layout", "dialog_channel_service"), container, false
        )

        // 关闭按钮
        view.findViewById<ImageView>(ResourceUtil.getResourceId(activity, "id", "close_iv")).setOnClickListener {
            dismiss()
            // Removing the fragment after dismiss() clears it from the manager, so the tag lookup
            // in show() finds nothing stale.
            fm.beginTransaction().remove(this).commitAllowingStateLoss()
        }

        qrImageView = view.findViewById(ResourceUtil.getResourceId(activity, "id", "mengchuang_service_qr_img"))
        val textView =
            view.findViewById<TextView>(ResourceUtil.getResourceId(activity, "id", "mengchuang_service_qr_content"))
        textView.text = ConfigManager.getInstance().serviceText
        val saveButton =
            view.findViewById<Button>(ResourceUtil.getResourceId(activity, "id", "mengchuang_service_qr_save"))

        // 设置自定义标题和按钮文本
        if (!StringUtil.isEmpty(ConfigManager.getInstance().titleText)) {
            val titleTextView = view.findViewById<TextView>(ResourceUtil.getResourceId(activity, "id", "title_tv"))
            titleTextView.text = ConfigManager.getInstance().titleText
        }
        if (!StringUtil.isEmpty(ConfigManager.getInstance().buttonText)) {
            saveButton.text = ConfigManager.getInstance().buttonText
        }

        // 保存二维码图片
        saveButton.setOnClickListener {
            // 检查是否有serviceUrl，如果有则打开网页，否则保存图片
            if (StringUtil.isEmpty(ConfigManager.getInstance().serviceUrl)) {
                // 没有serviceUrl，执行保存二维码逻辑
                saveImg()
            } else {
                // 有serviceUrl，显示网页
                showWebPage()
            }
        }

        // The download runs off the main thread because Android refuses network access on it. The
        // view is returned at once, and the image arrives later.
        Thread {
            downloadQrImage(this)
        }.start()

        return view
    }

    private fun saveImg() {

        // Without the permission, this tap only requests it under request code 1001 and saves
        // nothing. The user must tap again once it is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1001)
        } else {

            // The drawing cache captures what the ImageView shows at that moment, which is the
            // layout's default content if the download has not finished.
            qrImageView.isDrawingCacheEnabled = true
            qrImageView.buildDrawingCache()
            val bmp = qrImageView.drawingCache
            try {
                // This copy has the view's size, and both rects match, so nothing is scaled. For
                // example, a 600x600 view gives a 600x600 ARGB_8888 bitmap of 1,440,000 bytes.
                val tmpBitmap = Bitmap.createBitmap(
                    qrImageView.width,
                    qrImageView.height,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(tmpBitmap)
                val paint = Paint()
                canvas.drawBitmap(
                    bmp, Rect(0, 0, qrImageView.width, qrImageView.height),
                    Rect(0, 0, qrImageView.width, qrImageView.height), paint
                )

                val storePath = Environment.getExternalStorageDirectory().absolutePath

                val appDir = File(storePath, activity.packageName)
                if (!appDir.exists()) {
                    appDir.mkdir()
                }

                // This gives a path like <storage root>/<package name>/Screenshot_<millis>.png.
                // The millisecond stamp keeps repeated saves from sharing a name.
                val fileName = "Screenshot_" + System.currentTimeMillis() + ".png"

                val file = File(appDir, fileName)
                // An IOException here is only logged. The FileOutputStream below still tries to
                // open the file, and its failure goes to the outer catch.
                try {
                    if (file.exists()) {
                        file.delete()
                    }
                    file.createNewFile()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                val outputStream = FileOutputStream(file)
                // use() closes the stream even if compress throws. PNG is lossless, so the quality
                // value of 100 does not change the output.
                outputStream.use {
                    tmpBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                    outputStream.flush()
                }


                val values = ContentValues()
                values.put(
                    MediaStore.Images.Media.DATA,
                    file.getAbsolutePath()
                )
                values
                    .put(
                        MediaStore.Images.Media.MIME_TYPE,
                        "image/jpeg"
                    )


                val uri = Uri.fromFile(file)
                // The media scanner broadcast lets gallery apps index the new file without a
                // rescan of the whole device.
                val intentBroadcast = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
                activity.sendBroadcast(intentBroadcast)

                // This is reached only if every step above succeeded. Any exception is logged and
                // shows the failure toast instead.
                ToastUtil.show(activity, "图片保存成功")

            } catch (e: Exception) {
                e.printStackTrace()
                ToastUtil.show(activity, "图片保存失败")
            }
        }

    }

    private fun showWebPage() {
        // Each tap on the button creates a new WebView and adds it to the view.
        val webView = WebView(activity)
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true

        webView.webViewClient = object : WebViewClient() {
            // Returning true stops the WebView from loading the URL. The super call returns false,
            // so any other scheme loads in place.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A null request turns into the string "null", which matches none of the prefixes
                // below.
                val url = request?.url.toString()

                // 处理 QQ 链接
                if (isQqLink(url)) {
                    launchQq(url)
                    return true
                }

                // 处理微信链接
                if (isWeixinLink(url)) {
                    launchWeixin(url)
                    return true
                }

                // 处理支付宝链接
                if (isAlipayLink(url)) {
                    launchAlipay(url)
                    return true
                }

                // 对于普通 HTTP/HTTPS 链接，在 WebView 中加载
                return super.shouldOverrideUrlLoading(view, request)
            }
        }

        webView.loadUrl(ConfigManager.getInstance().serviceUrl)
        // The page shows inside the dialog's own view, below its close button.
        (view as ViewGroup).addView(webView)
    }

    private fun isQqLink(url: String): Boolean {
        // The prefix checks are case-sensitive, so an upper-case scheme falls through to the
        // WebView.
        return url.startsWith("mqq://") || url.startsWith("qq://")
    }

    private fun isWeixinLink(url: String): Boolean {
        return url.startsWith("weixin://") || url.startsWith("wechat://")
    }

    private fun isAlipayLink(url: String): Boolean {
        return url.startsWith("alipay://") || url.startsWith("alipays://")
    }

    private fun launchQq(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // NEW_TASK lets the target app open in its own task, apart from this activity's stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "QQ未安装", Toast.LENGTH_SHORT).show()
        }
    }

    private fun launchWeixin(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "微信未安装", Toast.LENGTH_SHORT).show()
        }
    }

    private fun launchAlipay(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // setPackage limits the intent to that one package. The broader catch turns any
            // failure to start it into the same toast.
            intent.setPackage("com.eg.android.AlipayGphone")
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(activity, "支付宝未安装", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs on the worker thread. dialog is this same dialog, used to reach its activity and image
     * view.
     */
    private fun downloadQrImage(dialog: CustomServiceQRDialog) {

        try {
            // An empty qrImageUrl skips the download entirely, and the ImageView keeps its layout
            // content.
            if (!StringUtil.isEmpty(ConfigManager.getInstance().qrImageUrl)) {
                val url = URL(ConfigManager.getInstance().qrImageUrl)
                val connection = url.openConnection()
                connection.doInput = true
                connection.connect()
                val input = connection.getInputStream()
                // decodeStream returns null when the bytes are not a decodable image, and
                // setImageBitmap(null) then clears the view.
                val bitmap = input.use { BitmapFactory.decodeStream(it) }

                // View changes must happen on the main thread, so the bitmap is handed to it
                // through runOnUiThread.
                dialog.activity.runOnUiThread { dialog.qrImageView.setImageBitmap(bitmap) }

                if (!StringUtil.isEmpty(ConfigManager.getInstance().savedQrUrl)) {
                    ConfigManager.getInstance().savedQrUrl = ConfigManager.getInstance().qrImageUrl
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
