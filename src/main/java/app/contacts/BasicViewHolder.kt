/*
 * Plain view holder for rows whose views need no binding.
 */
package app.contacts

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class BasicViewHolder(view: View) : RecyclerView.ViewHolder(view)
