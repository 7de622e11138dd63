/*
 * Shows kiosk staff in a RecyclerView, each row with a name, an optional meta line and one action
 * button. The button says capture or check-in depending on whether a face is on file. submit swaps
 * the whole list. A tap passes the bound row back through onAction, which decides what to do with
 * it.
 */
package com.pelravel.dinankit.kiosk

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.pelravel.dinankit.kiosk.databinding.ItemKioskEmployeeBinding

class KioskEmployeeAdapter(
    private val onAction: (KioskStaffRow) -> Unit,
) : RecyclerView.Adapter<KioskEmployeeAdapter.Holder>() {

    private var items: List<KioskStaffRow> = emptyList()

    fun submit(list: List<KioskStaffRow>) {
        items = list
        // There is no diffing, so every visible row is rebound on each submit.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemKioskEmployeeBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return Holder(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position], onAction)
    }

    class Holder(private val binding: ItemKioskEmployeeBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(row: KioskStaffRow, onAction: (KioskStaffRow) -> Unit) {
            binding.textName.text = row.name
            val meta = buildString {
                if (row.empCode.isNotBlank()) append(row.empCode)
                if (row.checkedIn) {
                    if (isNotEmpty()) append(" · ")
                    append(binding.root.context.getString(R.string.already_checked_in))
                }
            }
            // An empty meta line hides the view instead of leaving a blank gap.
            binding.textMeta.text = meta.ifBlank { " " }
            binding.textMeta.visibility = if (meta.isBlank()) View.GONE else View.VISIBLE

            if (row.hasFace) {
                binding.buttonAction.text = binding.root.context.getString(R.string.check_in_face)
                // With a face on file, the button is disabled once the person has checked in.
                // Without one, capture stays enabled even after check-in.
                binding.buttonAction.isEnabled = !row.checkedIn
            } else {
                binding.buttonAction.text = binding.root.context.getString(R.string.capture_face)
                binding.buttonAction.isEnabled = true
            }
            // The listener is set again on every bind, so a recycled holder always reports its
            // current row.
            binding.buttonAction.setOnClickListener { onAction(row) }
        }
    }
}
