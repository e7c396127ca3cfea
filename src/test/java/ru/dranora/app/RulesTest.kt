/*
 * Unit checks of helpers on fixed inputs: phone parsing, the video size budget, media box sizing,
 * link markup, the muted set in shared preferences, and avatar fallbacks. Each assertion pins one
 * worked example, so the expected values here serve as the reference numbers for these rules.
 */
package ru.dranora.app

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.ImageView
import android.widget.TextView
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.dranora.app.net.AvatarDto

/** Правила, на которых стоят задачи: телефоны, бюджет видео, превью, разметка, «не беспокоить», аватары. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * The Robolectric application, used as the Context for the helpers.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun phoneNormalizeAndFormat() {
        // A leading 8, ten bare digits and +7 with spaces all normalise to the same +7 form; too
        // few digits or null give an empty string.
        assertEquals("+79001234567", PhoneFmt.normalize("8 (900) 123-45-67"))
        assertEquals("+79001234567", PhoneFmt.normalize("9001234567"))
        assertEquals("+79001234567", PhoneFmt.normalize("+7 900 123 45 67"))
        assertEquals("", PhoneFmt.normalize("12345"))
        assertEquals("", PhoneFmt.normalize(null))
        assertEquals("", PhoneFmt.formatInput("abc"))
        // formatInput turns a leading 8 into +7, puts +7 before bare digits and drops digits past
        // the eleventh.
        assertEquals("+7900", PhoneFmt.formatInput("8900"))
        assertEquals("+7900", PhoneFmt.formatInput("900"))
        assertEquals("+79001234567", PhoneFmt.formatInput("+7 900 123 45 67 89"))
    }

    @Test fun videoBudgetChooseAndLadder() {
        val short = VideoBudget.Source(30_000, 1920, 1080, sizeBytes = 80L * 1024 * 1024)
        // A 30 s 1080p source of 80 MiB keeps the first level with no bitrate override.
        assertEquals(VideoBudget.Choice(VideoBudget.LEVELS[0], null), VideoBudget.choose(short))
        val long = VideoBudget.Source(3_600_000, 1920, 1080, sizeBytes = 3000L * 1024 * 1024)
        val light = VideoBudget.LEVELS.last()
        // A one-hour source of 3000 MiB falls to the last level, with a bitrate fitted to
        // HARD_LIMIT_BYTES.
        assertEquals(VideoBudget.Choice(light, VideoBudget.kbpsForBytes(VideoBudget.HARD_LIMIT_BYTES, long, light)),
            VideoBudget.choose(long))
        // Пакеты не тяжелее исходника и каждый хотя бы на 10% легче предыдущего.
        val opts = VideoBudget.options(VideoBudget.Source(120_000, 1920, 1080, sizeBytes = 40L * 1024 * 1024))
        assertTrue(opts.isNotEmpty())
        assertTrue(opts.all { it.estimateBytes <= 40L * 1024 * 1024 * VideoBudget.SIZE_MARGIN })
        opts.zipWithNext().forEach { (a, b) -> assertTrue(b.estimateBytes <= a.estimateBytes * 0.9) }
        // A source with zero duration and size yields no options.
        assertTrue(VideoBudget.options(VideoBudget.Source(0, 0, 0)).isEmpty())
    }

    @Test fun videoBudgetBitrates() {
        val src = VideoBudget.Source(600_000, 1280, 720)
        // Ten minutes of 720p on the last level must fit HARD_LIMIT_BYTES at 1238 kbps.
        assertEquals(1238, VideoBudget.kbpsForBytes(VideoBudget.HARD_LIMIT_BYTES, src, VideoBudget.LEVELS.last()))
        // A budget too small for any real bitrate is clamped to MIN_VIDEO_KBPS.
        assertEquals(VideoBudget.MIN_VIDEO_KBPS, VideoBudget.kbpsForBytes(1000, VideoBudget.Source(0, 1, 1), VideoBudget.LEVELS[0]))
        // A 2000 kbps pass that produced 120 000 000 bytes against a 100 000 000 target retries at
        // 1550. A zero result leaves the rate at 2000, and a result far over target drops to
        // MIN_VIDEO_KBPS.
        assertEquals(1550, VideoBudget.retryKbps(2000, 120_000_000, 100_000_000))
        assertEquals(2000, VideoBudget.retryKbps(2000, 0, 100_000_000))
        assertEquals(VideoBudget.MIN_VIDEO_KBPS, VideoBudget.retryKbps(100, 100_000_000, 1_000_000))
    }

    /**
     * Fixes screen width, height and density so the box limits are the same on every run.
     */
    @Config(qualifiers = "w540dp-h960dp-xhdpi")
    @Test fun mediaBoxKeepsBounds() {
        // A 4:3 image fits width 580. A 10:1 strip keeps width 580 with its height raised to 180.
        // A 1:4 image is capped at height 640 with its width raised to 280.
        assertEquals(580 to 435, MediaRatios.box(app, 4f / 3f))
        assertEquals(580 to 180, MediaRatios.box(app, 10f))
        assertEquals(280 to 640, MediaRatios.box(app, 0.25f))
    }

    @Test fun richTextLinks() {
        val rich = "см. [доки](https://a.example/x) и [ftp](ftp://b)"
        // Only the https link becomes text with a click span; the ftp link stays as written.
        assertEquals("см. доки и [ftp](ftp://b)", RichText.plain(rich))
        val out = RichText.render(rich) as Spanned
        assertEquals("см. доки и [ftp](ftp://b)", out.toString())
        val spans = out.getSpans(0, out.length, ClickableSpan::class.java)
        assertEquals(1, spans.size)
        assertEquals("доки", out.subSequence(out.getSpanStart(spans[0]), out.getSpanEnd(spans[0])).toString())
    }

    @Test fun mutedSetAndReplace() {
        // replace sets the whole set, while set adds or removes one id.
        Muted.replace(app, listOf(1L, 2L))
        Muted.set(app, 3L, true)
        Muted.set(app, 1L, false)
        assertEquals(setOf(2L, 3L), Muted.ids(app))
        assertTrue(Muted.isMuted(app, 3L))
        assertFalse(Muted.isMuted(app, 0L))
        val stored = app.getSharedPreferences("dranora_muted", 0).getString("ids", "")!!
        // Stored as comma-separated ids under the key ids in the dranora_muted preferences; the
        // order is not checked.
        assertEquals(setOf("2", "3"), stored.split(',').toSet())
    }

    @Test fun avatarFallbacks() {
        // Leading spaces are skipped and the letter is upper-cased; null gives a question mark.
        assertEquals("A", Avatars.initial("  anna"))
        assertEquals("?", Avatars.initial(null))
        val tv = TextView(app)
        val iv = ImageView(app)
        Avatars.bind(tv, iv, "борис", AvatarDto(kind = "preset", emoji = "🦊", color = "teal"))
        assertEquals("🦊", tv.text.toString())
        // A blank emoji falls back to the name's initial and hides the image view.
        Avatars.bind(tv, iv, "борис", AvatarDto(kind = "preset", emoji = " "))
        assertEquals("Б", tv.text.toString())
        assertEquals(View.GONE, iv.visibility)
        Avatars.bind(tv, iv, "борис", AvatarDto(kind = "photo", url = "media/a.png"))
        assertEquals(View.VISIBLE, iv.visibility)
        // A photo avatar shows the image and makes the text INVISIBLE, so it keeps its space in
        // the layout.
        assertEquals(View.INVISIBLE, tv.visibility)
    }
}
