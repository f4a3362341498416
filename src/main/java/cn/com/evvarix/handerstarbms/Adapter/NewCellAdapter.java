/*
 * Shows a fixed list of 32 rows, one per cell, from three parallel arrays that the setters fill by
 * zero-based index, and onBindViewHolder reads the same index to fill a row. The setters only
 * store values and never ask the list to redraw, so new values appear only when rows are bound
 * again.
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

// The 32 cells of the cell records tab: number, voltage (mV), balancing and temperature.
public class NewCellAdapter extends RecyclerView.Adapter<NewCellAdapter.ViewHolder> {

    /**
     * Sets both the array sizes and getItemCount, so setter indexes run 0 to 31 and anything else
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final int CELLS = 32;

    private final Context context;
    /**
     * Kept as the text to show, before " mV" is appended.
     */
    private final String[] voltages = new String[CELLS];
    /**
     * Only 1 counts as balancing; 0 or any other value shows "-".
     */
    private final int[] balances = new int[CELLS];
    private final float[] temperatures = new float[CELLS];

    public NewCellAdapter(Context context) {
        this.context = context;
    }

    public void setSerialVoltage(int index, String voltage) {
        voltages[index] = voltage;
    }

    public void setBalance(int index, int balance) {
        balances[index] = balance;
    }

    public void setSerialTemperature(int index, float temperature) {
        temperatures[index] = temperature;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_cell, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Rows are numbered from 1: position 0 shows the cell label followed by 1.
        holder.number.setText(context.getString(R.string.cell) + " " + (position + 1));
        holder.voltage.setText(voltages[position] + " mV");
        holder.balance.setText(balances[position] == 1 ? context.getString(R.string.balancing) : "-");
        // Printed with Java's float formatting, so 25 shows as 25.0℃ and a cell never set as 0.0℃.
        holder.temperature.setText(temperatures[position] + "℃");
    }

    @Override
    public int getItemCount() {
        return CELLS;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView number, voltage, balance, temperature;

        ViewHolder(View itemView) {
            super(itemView);
            number = itemView.findViewById(R.id.cell_number);
            voltage = itemView.findViewById(R.id.cell_voltage);
            balance = itemView.findViewById(R.id.cell_balance);
            temperature = itemView.findViewById(R.id.cell_temperature);
        }
    }
}
