/*
 * Holds the section list, selected id and manage flag, all replaced together by submit, and shows
 * one chip per section plus a trailing add chip beyond the list when managing is allowed. Callers
 * read state back through sections() and unreadOf.
 */
package ru.dranora.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.dranora.app.databinding.ItemSectionChipBinding
import ru.dranora.app.net.SectionDto

/**
 * Полоса разделов-папок. Выбранный раздел подсвечен, плашка — число
 * нечитанных (скрыта при нуле). Последний элемент — «+ раздел», виден только
 * при canManage, по нажатию вызывает onAdd.
 */
class SectionAdapter(
    private val onPick: (SectionDto) -> Unit,
    private val onLongPress: (SectionDto) -> Unit,   // долгое нажатие (только при canManage)
    private val onAdd: () -> Unit                    // «+ раздел» (только при canManage)
) : RecyclerView.Adapter<SectionAdapter.VH>() {

    class VH(val b: ItemSectionChipBinding) : RecyclerView.ViewHolder(b.root)

    private val items = ArrayList<SectionDto>()
    var currentId: Long = 0
        private set
    var canManage = false
        private set

    /**
     * Redraws the whole strip, since the manage flag can change the item count.
     */
    fun submit(list: List<SectionDto>, manage: Boolean, current: Long) {
        items.clear(); items.addAll(list); canManage = manage; currentId = current
        notifyDataSetChanged()
    }

    /**
     * Redraws everything because both the old and new chip change highlight.
     */
    fun select(id: Long) { currentId = id; notifyDataSetChanged() }

    /**
     * Unknown ids are ignored; the item is replaced with a copy and only its position rebinds.
     */
    fun setUnread(id: Long, n: Int) {
        val i = items.indexOfFirst { it.id == id }
        if (i >= 0) { items[i] = items[i].copy(unread = n); notifyItemChanged(i) }
    }

    /**
     * Returns 0 for an id not in the list.
     */
    fun unreadOf(id: Long): Int = items.firstOrNull { it.id == id }?.unread ?: 0

    /**
     * Returns a new list, so callers cannot change the adapter's items.
     */
    fun sections(): List<SectionDto> = items.toList()

    /**
     * Example: 3 sections with canManage true give 4 positions, and position 3 is the add chip.
     */
    override fun getItemCount(): Int = items.size + (if (canManage) 1 else 0)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemSectionChipBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(h: VH, pos: Int) {
        // Listeners are reset here because a recycled holder may still carry a section's handlers.
        if (pos >= items.size) {
            // Кнопка «+ раздел» в конце (только при canManage)
            h.b.chipTitle.text = "＋ раздел"
            h.b.chipUnread.visibility = View.GONE
            h.b.root.isSelected = false
            h.b.root.setOnClickListener { onAdd() }
            h.b.root.setOnLongClickListener(null)
            return
        }
        val s = items[pos]
        h.b.chipTitle.text = "${s.icon} ${s.title}"
        h.b.chipUnread.visibility = if (s.unread > 0) View.VISIBLE else View.GONE
        h.b.chipUnread.text = s.unread.toString()
        h.b.root.isSelected = s.id == currentId
        h.b.root.setOnClickListener { onPick(s) }
        // Returning false when not managing leaves the long press unhandled.
        h.b.root.setOnLongClickListener { if (canManage) { onLongPress(s); true } else false }
    }
}
