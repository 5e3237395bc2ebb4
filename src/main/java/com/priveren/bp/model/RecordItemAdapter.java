/*
 * Feeds a list of RecordInfo rows to an Android list view, filling one row layout per record with
 * its time, two pressure values, pulse and an icon flag. Views are recycled through a ViewHolder
 * kept as the view's tag, and setSelectPosition picks the one row drawn with a highlight
 * background, which shows when getView next runs for that row. Pressure values are shown in kPa
 * only when the unit passed to the constructor equals AppContext.UNIT_KPA.
 */
package com.priveren.bp.model;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priveren.bp.AppContext;
import com.priveren.bp.R;
import com.priveren.bp.utils.Common;
import com.priveren.bp.utils.DateUtil;

import java.util.List;

public class RecordItemAdapter extends BaseAdapter {
    private Context context;
    private List<RecordInfo> itemlist;
    /**
     * -1 matches no position, so no row is highlighted until setSelectPosition is called.
     */
    private int selectPosition = -1;
    private String Unit = AppContext.UNIT_MMHG;

    public RecordItemAdapter(Context context, List<RecordInfo> list, String unit) {
        this.context = context;
        itemlist = list;
        Unit = unit;
    }

    @Override
    public int getCount() {
        return itemlist.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end give null instead of throwing; negative positions still reach the
        // list.
        if (position >= itemlist.size()) {
            return null;
        }
        return itemlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelectPosition(int position){
        selectPosition = position;
    }

    static class ViewHolder {
        TextView txt_datetime;
        TextView txt_sys;
        TextView txt_dia;
        TextView txt_pulse;
        ImageView img_ihb;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // 如果convertview为空
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_record_item, null);
            holder = new ViewHolder();
            holder.txt_datetime = convertView.findViewById(R.id.txt_datetime);
            holder.txt_sys = convertView.findViewById(R.id.txt_sys);
            holder.txt_dia = convertView.findViewById(R.id.txt_dia);
            holder.txt_pulse = convertView.findViewById(R.id.txt_pulse);
            holder.img_ihb = convertView.findViewById(R.id.img_ihb);
            // Storing the holder as the tag lets recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final RecordInfo item = itemlist.get(position);

        holder.txt_datetime.setText(DateUtil.stampToDate(item.DateTime, "MM-dd HH:mm"));
        holder.txt_sys.setText(item.Sys + "");
        holder.txt_dia.setText(item.Dia + "");
        String pulse_tag = String.valueOf(item.Pulse);
        // Pulse values of 39 or less show the low label and values above 199 the high label; e.g.
        // 40 and 199 still show as numbers.
        if (item.Pulse <= 39) {
            pulse_tag = context.getString(R.string.measure_page_pulse_level_low);
        } else if (item.Pulse > 199) {
            pulse_tag = context.getString(R.string.measure_page_pulse_level_high);
        }
        holder.txt_pulse.setText(pulse_tag);

        // Overwrites the mmHg text set above; any unit other than AppContext.UNIT_KPA leaves mmHg
        // values.
        if(Unit.equals(AppContext.UNIT_KPA)){
            holder.txt_sys.setText(Common.mmHgTokPa(item.Sys) + "");
            holder.txt_dia.setText(Common.mmHgTokPa(item.Dia) + "");
        }

        // INVISIBLE keeps the icon's space in the layout; both branches are needed because a
        // recycled view may carry the other state.
        if (item.Ihb == 0) {
            holder.img_ihb.setVisibility(View.INVISIBLE);
        } else {
            holder.img_ihb.setVisibility(View.VISIBLE);
        }

        // 如果是这一个位置的话才更改颜色否则为默认
        if (position==this.selectPosition) {
            convertView.setBackgroundResource(R.color.listview_item_bg);
        } else {
            // Resetting to transparent is required because a recycled view may still have the
            // highlight from another position.
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }
}
