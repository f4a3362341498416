/*
 * Lists device names as tappable rows and reports the tapped row's position to a single listener.
 * The adapter keeps its own list, which addDevices fills by copying the caller's names in place of
 * the old ones. A reported position is therefore the index in the list last passed in.
 */
package cn.com.evvarix.handerstarbms.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.R;

import java.util.ArrayList;
import java.util.List;

// The device names found by a scan, one row each, in the order of the service's device list.
public class deviceAdapter extends RecyclerView.Adapter<deviceAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onClick(int position);
    }

    /**
     * Own copy, so later changes to the caller's list don't show until addDevices is called again.
     */
    private final List<String> devices = new ArrayList<>();
    private final Context context;
    private OnItemClickListener listener;

    public deviceAdapter(List<String> devices, Context context) {
        this.context = context;
        addDevices(devices);
    }

    /**
     * Replaces rather than appends, and null leaves the list empty; it does not notify the
     * RecyclerView itself.
     */
    public void addDevices(List<String> devices) {
        this.devices.clear();
        if (devices != null) {
            this.devices.addAll(devices);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_device, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.name.setText(devices.get(position));
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Not static, so its click handler reads the adapter's listener at click time, even one set
     * after the rows exist.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.device_name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a row is
                        // being removed or not yet laid out, so that value can reach the listener.
                        listener.onClick(getAdapterPosition());
                    }
                }
            });
        }
    }
}
