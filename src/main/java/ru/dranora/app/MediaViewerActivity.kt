package ru.dranora.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import ru.dranora.app.databinding.ActivityMediaViewerBinding

class MediaViewerActivity : AppCompatActivity() {
    private lateinit var b: ActivityMediaViewerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMediaViewerBinding.inflate(layoutInflater)
        setContentView(b.root)
    }
}
