/*
 * Adapts a list of MessageEntity to mailbox rows, each showing a title and time. The content shows
 * only for the open row, and a checkbox only in edit mode. The setters change state only; the
 * caller must call notifyDataSetChanged afterwards for the rows to redraw.
 */
package com.velverio.jcsr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velverio.jcsr.R;
import com.velverio.jcsr.bean.MessageEntity;

import java.util.List;

/**
 * Rows of the mailbox: the opened row shows its content, and in edit mode every row shows whether
 * it is selected.
 */
public class MailboxAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<MessageEntity> list;
	/**
	 * Position of the expanded row; -1 matches no position, so all rows start collapsed.
	 */
	private int isOpen = -1;
	private boolean isEditer = false;

	public MailboxAdapter(Context context, List<MessageEntity> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	public void setList(List<MessageEntity> list) {
		this.list = list;
	}

	public void setIsOpen(int isOpen) {
		this.isOpen = isOpen;
	}

	public void setIsEditer(boolean isEditer) {
		this.isEditer = isEditer;
	}

	@Override
	public int getCount() {
		// A null list, which setList may give, shows an empty mailbox instead of failing.
		return list == null ? 0 : list.size();
	}

	@Override
	public MessageEntity getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_mailbox, parent, false);
		}
		MessageEntity msg = list.get(position);
		((TextView) convertView.findViewById(R.id.mailbox_title)).setText(msg.getTitle());
		((TextView) convertView.findViewById(R.id.mailbox_time)).setText(msg.getTime());
		TextView content = (TextView) convertView.findViewById(R.id.mailbox_content);
		content.setText(msg.getContent());
		content.setVisibility(position == isOpen ? View.VISIBLE : View.GONE);
		CheckBox check = (CheckBox) convertView.findViewById(R.id.mailbox_check);
		check.setVisibility(isEditer ? View.VISIBLE : View.GONE);
		// The box mirrors the entity's flag on each bind, so a recycled row never keeps another
		// message's tick.
		check.setChecked(msg.isSelected());
		return convertView;
	}
}
