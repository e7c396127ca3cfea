/*
 * Lets the user edit nickname, phone, bio, avatar and theme, and keeps the screen in step with the
 * server's copy of the user. onCreate fills the form from Cache.me() at once, then one coroutine
 * reloads the user and the avatar preset set from Api.service. Emoji and color taps only change
 * the pending emoji and color fields and redraw a local preview. Nothing is sent until save()
 * posts them with the rest of the form. Each successful save, photo upload or avatar clear goes
 * through saved(), which stores the user and refills the form, resetting the pending picks.
 */
package ru.dranora.app

import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dranora.app.databinding.ActivityProfileBinding
import ru.dranora.app.net.Api
import ru.dranora.app.net.AvatarDto
import ru.dranora.app.net.AvatarSaveResponse
import ru.dranora.app.net.ProfileRequest
import ru.dranora.app.net.Session
import ru.dranora.app.net.UserDto
import ru.dranora.app.net.apiError

/** Профиль: ник, телефон, о себе, аватар (эмодзи и цвет, фото или без него) и тема. */
class ProfileActivity : AppCompatActivity() {
    private lateinit var b: ActivityProfileBinding
    /**
     * Emoji presets from avatarSet(). The list is empty until that request succeeds, so the grid
     * shows no cells before then.
     */
    private var emojis = emptyList<String>()
    /**
     * Pending avatar choices, where null means not picked. fill() resets both after every load or
     * save, and save() sends them as they are.
     */
    private var emoji: String? = null
    private var color: String? = null
    /**
     * Registered as a property initializer so it exists before the activity starts, which the
     * Activity Result API requires. A cancelled pick gives a null uri and does nothing.
     */
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { uploadPhoto(it) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.back.setOnClickListener { finish() }
        // Shows the stored theme mode. Any value other than LIGHT or DARK appears as the auto
        // option.
        b.themeGroup.check(when (ThemeMode.get()) {
            ThemeMode.LIGHT -> R.id.themeLight
            ThemeMode.DARK -> R.id.themeDark
            else -> R.id.themeAuto
        })
        // The listener is attached after the initial check(), so showing the saved mode does not
        // call ThemeMode.set again.
        b.themeGroup.setOnCheckedChangeListener { _, id ->
            ThemeMode.set(when (id) { R.id.themeLight -> ThemeMode.LIGHT; R.id.themeDark -> ThemeMode.DARK; else -> ThemeMode.AUTO })
        }
        b.phone.addTextChangedListener(PhoneInputWatcher(b.phone))
        // Four emoji cells per row.
        b.avaGrid.layoutManager = GridLayoutManager(this, 4)
        b.avaGrid.adapter = emojiGrid
        b.avaPhotoBtn.setOnClickListener { pickPhoto.launch("image/*") }
        b.avaClearBtn.setOnClickListener { avatarCall { Api.service.clearAvatar() } }
        b.saveBtn.setOnClickListener { save() }
        // Cached data appears immediately, so the form is not blank while the requests below run.
        Cache.me()?.let(::fill)
        lifecycleScope.launch {
            // A failed me() call is swallowed by runCatching and leaves the cached values on
            // screen. A null body is skipped by let.
            runCatching { Api.service.me().body() }.getOrNull()?.let(::fill)
            // Both requests run one after the other in the same coroutine, so the avatar set loads
            // only after me() finishes or fails.
            runCatching { Api.service.avatarSet().body() }.getOrNull()?.let { set ->
                emojis = set.avatars
                emojiGrid.notifyDataSetChanged()
                set.colors.forEach { key -> b.avaColors.addView(colorDot(key)) }
            }
        }
    }

    /**
     * Writes the user into every field, including nickInput and phone, which discards unsaved
     * edits. It then draws the avatar from the server's avatarInfo.
     */
    private fun fill(u: UserDto) {
        b.email.text = u.email
        b.nickname.text = u.nickname
        b.nickInput.setText(u.nickname)
        b.phone.setText(PhoneFmt.formatInput(u.phone))
        b.bio.setText(u.bio)
        emoji = null; color = null
        Avatars.bind(b.avaText, b.avaPhoto, u.nickname, u.avatarInfo)
    }

    /**
     * Draws the pending emoji and color as a preset avatar for the nickname currently typed,
     * without contacting the server.
     */
    private fun preview() = Avatars.bind(b.avaText, b.avaPhoto, b.nickInput.text.toString(),
        AvatarDto("preset", emoji = emoji.orEmpty(), color = color.orEmpty()))

    /**
     * Reads the emojis list directly. onCreate replaces that list and then calls
     * notifyDataSetChanged. Each cell is a plain TextView built in code.
     */
    private val emojiGrid = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = emojis.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            TextView(parent.context).apply {
                // setPadding takes raw pixels, so this 12 is not scaled by density the way
                // colorDot's sizes are.
                id = R.id.emoji; textSize = 26f; gravity = Gravity.CENTER; setPadding(0, 12, 0, 12)
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }) {}
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
            (h.itemView as TextView).text = emojis[pos]
            // Tapping an emoji sets only the pending emoji; the pending color is left as it was.
            h.itemView.setOnClickListener { emoji = emojis[pos]; preview() }
        }
    }

    /**
     * Builds a round swatch of 32 dp with 4 dp margins; at a density of 2.0 that is 64 px and 8
     * px. The key is exposed as contentDescription and becomes the pending color on tap.
     */
    private fun colorDot(key: String) = View(this).apply {
        val size = (32 * resources.displayMetrics.density).toInt()
        val margin = (4 * resources.displayMetrics.density).toInt()
        layoutParams = ViewGroup.MarginLayoutParams(size, size).apply { setMargins(margin, margin, margin, margin) }
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Avatars.colorByName(key)) }
        contentDescription = key
        setOnClickListener { color = key; preview() }
    }

    /**
     * Shared success path. The returned user goes to Session and Cache before fill(), which also
     * clears the pending emoji and color.
     */
    private fun saved(u: UserDto) {
        Session.save(this, u)
        Cache.saveMe(u)
        fill(u)
    }

    private fun save() {
        val raw = b.phone.text.toString()
        val phone = PhoneFmt.normalize(raw)
        // Text containing digits that normalize rejects stops here with a format hint. Text with
        // no digits at all passes through as whatever normalize returns.
        if (raw.any { it.isDigit() } && phone.isEmpty()) { toast("Неверный формат телефона. Пример: +79991234567"); return }
        val nick = b.nickInput.text.toString().trim()
        // The nickname is trimmed, so one made only of spaces counts as empty.
        if (nick.isEmpty()) { toast("Введите никнейм"); return }
        lifecycleScope.launch {
            try {
                val r = Api.service.updateProfile(ProfileRequest(phone, b.bio.text.toString().trim(), nick, emoji, color))
                val u = r.body()
                // On success saved() refreshes everything; otherwise the apiError() text is shown.
                // Any exception, including one thrown inside saved(), ends in the network message.
                if (r.isSuccessful && u != null) { saved(u); toast("Сохранено") } else toast(r.apiError())
            } catch (e: Exception) { toast("Сеть недоступна") }
        }
    }

    /**
     * Reads the whole picked file into memory. A null stream makes !! throw inside runCatching, so
     * an unreadable uri shows the read error and uploads nothing.
     */
    private fun uploadPhoto(uri: Uri) {
        val bytes = runCatching { contentResolver.openInputStream(uri)!!.use { it.readBytes() } }.getOrNull()
            ?: run { toast("Не удалось прочитать файл"); return }
        // Falls back to image/jpeg when the resolver reports no type. The part is always sent as
        // avatar.jpg under the form field file, whatever the real type.
        val type = contentResolver.getType(uri) ?: "image/jpeg"
        avatarCall { Api.service.uploadAvatar(MultipartBody.Part.createFormData("file", "avatar.jpg", bytes.toRequestBody(type.toMediaTypeOrNull()))) }
    }

    /**
     * Runner shared by photo upload and avatar clear. Only a successful response whose body has ok
     * == true reaches saved(); ok false or a missing body shows apiError().
     */
    private fun avatarCall(call: suspend () -> retrofit2.Response<AvatarSaveResponse>) {
        lifecycleScope.launch {
            try {
                val r = call()
                val body = r.body()
                if (r.isSuccessful && body?.ok == true) saved(body.user) else toast(r.apiError())
            } catch (e: Exception) { toast("Сеть недоступна") }
        }
    }
}
