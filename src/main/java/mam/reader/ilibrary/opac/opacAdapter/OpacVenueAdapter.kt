/*
 * Shows a list of Venue records in a RecyclerView. OnCreateViewHolder inflates a row binding, and
 * onBindViewHolder passes the venue at that position, the adapter's context and the click listener
 * to Holder.bind. Bind loads the image and texts and wires the row click.
 */
package mam.reader.ilibrary.opac.opacAdapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import mam.reader.ibalikpapan.R
import mam.reader.ilibrary.app.ZalvivioApp
import mam.reader.ilibrary.databinding.VenueItemBinding
import mam.reader.ilibrary.opac.model.Venue
import mam.reader.ilibrary.opac.opacInteface.OnItemClickListener

/**
 * The context must be an Activity whose application is ZalvivioApp, or the cast throws. The list
 * is read as given, and this class never notifies the adapter of changes.
 */
class OpacVenueAdapter(
    private var context: Context,
    private var venues: List<Venue>,
    private var itemClickListener: OnItemClickListener
) : RecyclerView.Adapter<OpacVenueAdapter.Holder>() {

    private var app: ZalvivioApp =
        (context as Activity).application as ZalvivioApp
 
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding =
            VenueItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        return Holder(binding, parent.context)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // The index comes from RecyclerView and stays below getItemCount, which is the list size.
        val venue = venues[position]
        holder.bind(context, venue, itemClickListener)
    }

    override fun getItemCount(): Int {
        return venues.size
    }

    class Holder(
        private val binding: VenueItemBinding,
        private val context: Context
    ) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(context: Context, venue: Venue, clickListener: OnItemClickListener) {
            // The placeholder shows while the image loads and the same drawable is used on
            // failure. DiskCacheStrategy.ALL caches both the original and the resized image.
            Glide.with(context)
                .load(venue.image)
                .placeholder(R.drawable.ic_placeholder_venue)
                .error(R.drawable.ic_placeholder_venue)
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(binding.ivVenue)
            binding.tvVenueTitle.text = venue.name
            binding.tvVenueLocation.text = venue.room
            // Wraps capacity in parentheses as given, so "20" shows as "(20)".
            binding.tvVenueCapacity.text = "(" + venue.capacity + ")"
            // The listener is replaced on each bind, so a recycled row reports the venue it
            // currently shows.
            itemView.setOnClickListener {
                clickListener.OnItemClicked(venue)
            }
        }

    }
}
