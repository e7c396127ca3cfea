package ru.dranora.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import ru.dranora.app.databinding.ActivityNewGroupBinding

class NewGroupActivity : AppCompatActivity() {
    private lateinit var b: ActivityNewGroupBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityNewGroupBinding.inflate(layoutInflater)
        setContentView(b.root)
    }
}
