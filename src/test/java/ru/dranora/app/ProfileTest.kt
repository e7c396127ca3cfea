/*
 * Drives ProfileActivity, opened from the main menu, through the whole profile flow. It edits
 * nickname, phone, bio and a preset avatar, swaps in a photo and clears it, and switches the
 * theme. It also checks that server refusals appear as toasts. Results are checked in Session,
 * Cache and ThemeMode, not only on screen.
 */
package ru.dranora.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.dranora.app.net.Session

/** Профиль: правка, пресет аватара, фото, сброс, тема; отказы. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @Before fun setUp() = Env.reset()


    @Test fun editPresetPhotoClearAndTheme() {
        val me = Env.signIn("prof")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.b.menuBtn.performClick()
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 0, 0)
        val p = launch<ProfileActivity>(nextActivity())
        // Binds the generated binding to the activity's root view so the test can reach its
        // fields.
        val b = ru.dranora.app.databinding.ActivityProfileBinding.bind((p.findViewById<View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0))
        // The profile loads asynchronously, so the email, the avatar grid and the colour row must
        // all be filled before editing.
        waitFor("профиля") { b.email.text == me.email && b.avaGrid.adapter!!.itemCount > 0 && b.avaColors.childCount > 0 }
        b.nickInput.setText("новый_ник")
        b.phone.setText("8 900 555-44-33")
        // The phone field reformats input as it is typed: 8 900 555-44-33 becomes +79005554433.
        assertEquals("+79005554433", b.phone.text.toString())
        b.bio.setText("о себе")
        val grid = b.avaGrid.adapter!!
        // Clicks the first preset in the avatar grid through a freshly bound holder.
        grid.createViewHolder(b.avaGrid, 0).also { grid.bindViewHolder(it, 0) }.itemView.performClick()
        // Clicks the third colour chip, which the save is expected to store as teal.
        b.avaColors.getChildAt(2).performClick()
        b.saveBtn.performClick()
        toastSays("Сохранено")
        assertEquals("новый_ник", Session.meNick)
        assertEquals("preset", Session.meAvatar?.kind)
        assertEquals("teal", Session.meAvatar?.color)
        assertEquals("+79005554433", Cache.me()?.phone)
        // Фото, затем «убрать».
        val photo = File(app.cacheDir, "me.png").apply { writeBytes(ByteArray(300) { 1 }) }
        b.avaPhotoBtn.performClick()
        // Returns the 300-byte file as the photo picker's result.
        shadowOf(p).receiveResult(nextActivity(), Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor("фото") { Session.meAvatar?.kind == "photo" }
        assertEquals(View.VISIBLE, b.avaPhoto.visibility)
        b.avaClearBtn.performClick()
        waitFor("сброса") { Session.meAvatar?.kind == "none" }
        b.themeDark.performClick()
        assertEquals(ThemeMode.DARK, ThemeMode.get())
        // Choosing dark must also change the app-wide night mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test fun refusedSaves() {
        Env.signIn("badprof")
        val taken = Peer("taken")
        val p = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        waitFor("профиля") { p.findViewById<TextView>(R.id.email).text.isNotEmpty() }
        // Too few digits for a valid number.
        p.findViewById<EditText>(R.id.phone).setText("12345")
        p.findViewById<View>(R.id.saveBtn).performClick()
        toastSays("Неверный формат телефона. Пример: +79991234567")
        // The phone is emptied so that only the taken nickname can cause the next refusal.
        p.findViewById<EditText>(R.id.phone).setText("")
        p.findViewById<EditText>(R.id.nickInput).setText(taken.user["nickname"].asString)
        p.findViewById<View>(R.id.saveBtn).performClick()
        toastSays("Этот ник уже занят")
    }
}
