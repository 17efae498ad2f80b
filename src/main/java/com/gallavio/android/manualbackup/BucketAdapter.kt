/*
 * Shows a list of media buckets as rows, each with a cover thumbnail, a name and an item count,
 * and reports a tapped bucket to the listener passed in. RecyclerView calls onCreateViewHolder to
 * inflate a row and then onBindViewHolder to fill it from the bucket at that position.
 * getItemCount limits those positions to the given list, which the adapter never changes.
 */
package com.gallavio.android.manualbackup

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ethiotelecom.androidsync.R
import com.gallavio.manualbackup.MediaStoreBucket
import io.reactivex.rxjava3.functions.Consumer as Callback

/**
 * Media buckets adapter
 */
internal class BucketAdapter(
    private val context: Context,
    private val buckets: List<MediaStoreBucket>,
    private val onBucketSelectedListener: Callback<MediaStoreBucket>
): RecyclerView.Adapter<BucketAdapter.BucketViewHolder>() {

    class BucketViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each of these getters calls findViewById on every access, so the holder caches nothing.
         */
        val imageView: ImageView get() = itemView.findViewById(R.id.manual_backup_bucket_image)
        val nameText: TextView get() = itemView.findViewById(R.id.manual_backup_bucket_name)
        val countText: TextView get() = itemView.findViewById(R.id.manual_backup_bucket_count)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BucketViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.vw_manual_backup_bucket, parent, false)
        return BucketViewHolder(view)
    }

    override fun onBindViewHolder(holder: BucketViewHolder, position: Int) {
        val bucket = buckets[position]
        Glide
            .with(context)
            .load(bucket.coverUri)
            .placeholder(R.drawable.common_thumbborder)
            .into(holder.imageView)

        holder.nameText.text = bucket.name
        holder.countText.text = bucket.count.toString()

        // The listener is set again on every bind so that a recycled row reports the bucket it now
        // shows.
        holder.itemView.setOnClickListener { onBucketClick(bucket, it) }
    }

    override fun getItemCount(): Int {
        return buckets.size
    }

    private fun onBucketClick(bucket: MediaStoreBucket, view: View) {
        onBucketSelectedListener.accept(bucket)
    }
}
