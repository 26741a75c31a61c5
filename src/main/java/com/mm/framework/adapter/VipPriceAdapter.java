/*
 * Edits tiered member prices in place. Each row shows one GoodsVipPriceDto in three fields, and
 * text watchers write every edit, trimmed, back into that dto. The list therefore always holds the
 * current input. Rows are never recycled, because a reused EditText would keep the watchers of an
 * earlier row and write into its dto.
 */
package com.mm.framework.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.mm.supplier.R;
import com.mm.supplier.dto.GoodsVipPriceDto;

import java.util.List;

/**
 * 优惠价格: 每行一档 (起始件数、截止件数、价格), 输入随时写回该行的 dto
 */
public class VipPriceAdapter extends BaseAdapter {

	private Context context;
	private List<GoodsVipPriceDto> list;

	public VipPriceAdapter(Context context, List<GoodsVipPriceDto> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 每次新建一行, 监听只属于这一行的 dto
		View view = LayoutInflater.from(context).inflate(R.layout.item_vip_price, parent, false);
		final GoodsVipPriceDto dto = list.get(position);
		EditText et_startNum = (EditText) view.findViewById(R.id.et_startNum);
		EditText et_endNum = (EditText) view.findViewById(R.id.et_endNum);
		EditText et_vipPrice = (EditText) view.findViewById(R.id.et_vipPrice);
		// The fields are filled before the watchers are attached, so this initial text is not
		// written back into the dto.
		et_startNum.setText(dto.getStartNum());
		et_endNum.setText(dto.getEndNum());
		et_vipPrice.setText(dto.getVipPrice());
		et_startNum.addTextChangedListener(new Watcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// The value is stored trimmed: typing " 10 " saves "10" while the field still
				// shows the spaces. The end and price watchers below do the same.
				dto.setStartNum(s.toString().trim());
			}
		});
		et_endNum.addTextChangedListener(new Watcher() {
			@Override
			public void afterTextChanged(Editable s) {
				dto.setEndNum(s.toString().trim());
			}
		});
		et_vipPrice.addTextChangedListener(new Watcher() {
			@Override
			public void afterTextChanged(Editable s) {
				dto.setVipPrice(s.toString().trim());
			}
		});
		return view;
	}

	/**
	 * Empty before and during hooks, so each watcher only has to implement afterTextChanged.
	 */
	private abstract static class Watcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
}
