package ru.dranora.app

import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.MediaController
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dranora.app.databinding.ActivityMediaViewerBinding
import ru.dranora.app.net.absUrl

/** Просмотр фото (с зумом) или видео из сообщения; «Сохранить» кладёт файл в галерею. */
class MediaViewerActivity : AppCompatActivity() {
    private lateinit var b: ActivityMediaViewerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMediaViewerBinding.inflate(layoutInflater)
        setContentView(b.root)
        val url = absUrl(intent.getStringExtra("url")) ?: run { finish(); return }
        val kind = intent.getStringExtra("kind") ?: "image"
        b.close.setOnClickListener { finish() }
        b.save.setOnClickListener {
            lifecycleScope.launch {
                val place = withContext(Dispatchers.IO) {
                    MediaSaver.save(this@MediaViewerActivity, url, intent.getStringExtra("name").orEmpty(), kind,
                        intent.getStringExtra("mime").orEmpty())
                }
                toast(if (place != null) "Сохранено: $place" else "Не удалось сохранить")
            }
        }
        if (kind == "video") {
            b.video.visibility = View.VISIBLE
            b.video.setMediaController(MediaController(this))
            b.video.setOnPreparedListener { b.progress.visibility = View.GONE; it.start() }
            b.video.setVideoURI(Uri.parse(url))
        } else {
            b.image.visibility = View.VISIBLE
            Glide.with(this).load(url).listener(object : RequestListener<Drawable> {
                override fun onResourceReady(r: Drawable, m: Any, t: Target<Drawable>, ds: DataSource, f: Boolean): Boolean {
                    b.progress.visibility = View.GONE; return false
                }
                override fun onLoadFailed(e: GlideException?, m: Any?, t: Target<Drawable>, f: Boolean): Boolean {
                    b.progress.visibility = View.GONE; return false
                }
            }).into(b.image)
        }
    }
}
