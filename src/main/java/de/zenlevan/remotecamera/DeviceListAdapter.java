/*
 * Shows each OtherDevice in a RecyclerView row by its name, and turns a row tap into a call to the
 * registered click listener with that row's position. The adapter reads the list it was given
 * directly, so whatever that list holds is what the next bind and count show.
 */
package de.zenlevan.remotecamera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.MyViewHolder> {

    /**
     * The caller's own list; positions used here are indices into that list.
     */
    List<OtherDevice> mDevices;
    private OnItemClickListener listener;

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textViewDeviceName;

        public MyViewHolder(View view) {
            super(view);

            textViewDeviceName = view.findViewById(R.id.deviceName);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // Taps are ignored until a listener has been set.
            if (listener != null) {
                int position = getAdapterPosition();
                // NO_POSITION occurs when the row was removed or the data changed before layout
                // caught up; such taps are dropped.
                if (position != RecyclerView.NO_POSITION) {
                    // Passes the row's root view and its adapter position, which the listener can
                    // use to index the same device list.
                    listener.onItemClick(itemView, position);
                }
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener newListener) {
        this.listener = newListener;
    }

    /**
     * Interface get notified when a list item is clicked
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    DeviceListAdapter(List<OtherDevice> devices) {
        mDevices = devices;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
         Context context = parent.getContext();
        // The row is inflated with attachToRoot false, so RecyclerView attaches it itself while
        // the parent's layout params still apply.
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflate the custom layout
        View deviceView = inflater.inflate(R.layout.device_list_item, parent, false);
        // Return a new holder instance
        return new MyViewHolder(deviceView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // RecyclerView only binds positions below getItemCount, which is the list size.
        OtherDevice device = mDevices.get(position);
        String deviceNameText = device.getName();
        // Set item views based on the data model
        TextView textView = holder.textViewDeviceName;
        textView.setText(deviceNameText);
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }
}
