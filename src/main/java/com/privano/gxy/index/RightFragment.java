/*
 * Drives the family-member list in the right-hand menu. It loads members from the server and marks
 * the one whose id equals the stored member session id. It also switches the current member,
 * deletes members in edit mode, and asks the server before opening member creation. All requests
 * share onSuccess and onFailure, told apart by the WHAT_* codes. A switch keeps its target in
 * changing and toCenterAfterChange, which the reply uses to save the new session id, set
 * UserMrg.DEFAULT_MEMBER and open the index or the member centre. The adapter redraws from members
 * and isEdit.
 */
package com.privano.gxy.index;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.dialog.CustomDialog;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.member.MemberCreateFragment;
import com.privano.gxy.model.MemberInfo;
import com.privano.tool.UrlMrg;
import com.privano.tool.UserMrg;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 右侧滑菜单：家庭成员列表。点击成员切换当前成员，编辑状态下可删除，底部添加成员，每行可进入成员中心。
 * 成员列表返回后按会话的当前成员填写 UserMrg.DEFAULT_MEMBER。
 */
public class RightFragment extends BaseFragment implements View.OnClickListener, OnHttpListener,
		AdapterView.OnItemClickListener {
	/**
	 * Request codes given to setOnHttpListener and handed back in the callbacks.
	 */
	private static final int WHAT_LIST = 1, WHAT_CHANGE = 2, WHAT_DELETE = 3, WHAT_CHECK_ADD = 4;

	private ListView listView;
	private View proMember;
	private TextView tvMemberPro, btnEdit;
	private boolean isEdit;
	/**
	 * Replaced whole on each successful list reply, never changed in place.
	 */
	private ArrayList<MemberInfo> members = new ArrayList<MemberInfo>();
	/** 切换成功后是否打开成员中心 */
	private boolean toCenterAfterChange;
	/**
	 * Holds the member of the latest switch request; a second switch before the first reply
	 * overwrites it and toCenterAfterChange.
	 */
	private MemberInfo changing;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_right, container, false);
		listView = (ListView) findViewById(R.id.list_view);
		proMember = findViewById(R.id.pro_member);
		tvMemberPro = (TextView) findViewById(R.id.tv_member_pro);
		btnEdit = (TextView) findViewById(R.id.btn_edt);
		btnEdit.setOnClickListener(this);
		View footer = inflater.inflate(R.layout.layout_add_member, listView, false);
		footer.findViewById(R.id.btn_add_member).setOnClickListener(this);
		// Added as a footer, the add button takes position members.size(), which onItemClick
		// skips.
		listView.addFooterView(footer, null, false);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		return mRoot;
	}

	/** 请求成员列表 */
	public void requestMembersList() {
		// Views are bound in onCreateView, so a call before then does nothing and sends no
		// request.
		if (mRoot == null) {
			return;
		}
		proMember.setVisibility(View.VISIBLE);
		tvMemberPro.setVisibility(View.VISIBLE);
		tvMemberPro.setText("正在加载成员...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.GET_MEMBER_LIST);
		http.setOnHttpListener(WHAT_LIST, this);
		http.startAsynchronous();
	}

	/** 编辑状态：显示每个成员的删除按钮 */
	public void setEditStatus(boolean edit) {
		isEdit = edit;
		// May run before the view exists; isEdit is still kept and applied when the adapter first
		// draws.
		if (btnEdit != null) {
			btnEdit.setText(edit ? "完成" : "编辑");
			mAdapter.notifyDataSetChanged();
		}
	}

	private void requestChangeMember(MemberInfo info, boolean toCenter) {
		toCenterAfterChange = toCenter;
		changing = info;
		showProDialog("请稍候...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.MEMBER_CHANGE);
		http.setPostValueForKey("memberId", info.mId);
		http.setOnHttpListener(WHAT_CHANGE, this);
		http.startAsynchronous();
	}

	private void requestDeleteMember(MemberInfo info) {
		showProDialog("请稍候...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.DEL_MEMBER);
		http.setPostValueForKey("memberId", info.mId);
		http.setOnHttpListener(WHAT_DELETE, this);
		http.startAsynchronous();
	}

	private void requestCheckAddMember() {
		showProDialog("请稍候...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.MEMBER_CHECK_ADD_MEMBER_MAX);
		http.setOnHttpListener(WHAT_CHECK_ADD, this);
		http.startAsynchronous();
	}

	private boolean isCurrent(MemberInfo info) {
		return info.mId != null && info.mId.equals(UserMrg.getMemberSessionId(getApplicationContext()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_edt:
			setEditStatus(!isEdit);
			break;
		case R.id.btn_add_member:
			requestCheckAddMember();
			break;
		case R.id.btn_tocenter: {
			MemberInfo info = (MemberInfo) v.getTag();
			// The current member needs no switch; any other member is switched first, and the
			// centre opens after the reply.
			if (isCurrent(info)) {
				((MainActivity) getActivity()).toMemberCenter(UserMrg.DEFAULT_MEMBER);
			} else {
				requestChangeMember(info, true);
			}
			break;
		}
		case R.id.btn_del: {
			final MemberInfo info = (MemberInfo) v.getTag();
			new CustomDialog.Builder(getActivity()).setMessage(String.format("确定要删除成员%s吗？", info.name))
					.setPositiveButton("删除", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestDeleteMember(info);
						}
					}).setNegativeButton("取消", null).create().show();
			break;
		}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Skips the footer row and ignores row taps in edit mode, where only the delete buttons
		// act.
		if (position >= members.size() || isEdit) {
			return;
		}
		MemberInfo info = members.get(position);
		// Tapping the current member just closes the menu.
		if (isCurrent(info)) {
			((MainActivity) getActivity()).closeRight();
		} else {
			requestChangeMember(info, false);
		}
	}

	@Override
	public void onSuccess(int what, byte[] data, boolean fromCache) {
		// Runs for every request, including the list load, which shows an inline spinner rather
		// than the dialog.
		cancelProDialog();
		try {
			PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
			if (what == WHAT_LIST) {
				// The list spinner is hidden before the result check, so it also goes away when
				// the server reports an error.
				proMember.setVisibility(View.GONE);
				tvMemberPro.setVisibility(View.GONE);
			}
			// Any nonzero code, including -1 for a missing one, goes to the error handler, and
			// nothing else changes.
			if (packet.getResultCode() != 0) {
				PrivanoHttpErrorControl.parseError(getActivity(), packet);
				return;
			}
			switch (what) {
			case WHAT_LIST:
				parseMembers(packet.getJSONArray("body"));
				break;
			case WHAT_CHANGE:
				// 切换成员：保存新的当前成员，首页改显示该成员
				UserMrg.setMemberSessionId(getApplicationContext(), packet.optString("sessionMemberID"));
				// DEFAULT_MEMBER becomes the same object that sits in members, taken from the
				// tapped row.
				UserMrg.DEFAULT_MEMBER = changing;
				showToast(packet.getResultMsg());
				MainActivity act = (MainActivity) getActivity();
				act.toIndexFragment();
				if (toCenterAfterChange) {
					act.toMemberCenter(UserMrg.DEFAULT_MEMBER);
				}
				break;
			case WHAT_DELETE:
				showToast(packet.getResultMsg());
				requestMembersList();
				break;
			case WHAT_CHECK_ADD:
				// A success reply means another member may be added; edit mode is left before the
				// create screen opens.
				setEditStatus(false);
				toFragment(MemberCreateFragment.newInstance(), true, true);
				break;
			}
		} catch (Exception e) {
			// Parse errors, such as a missing body array, end in a generic error toast.
			e.printStackTrace();
			showToast(R.string.error);
		}
	}

	@Override
	public void onFailure(int what, int errorCode) {
		cancelProDialog();
		// On a failed list load the message stays visible and is changed to a failure note.
		if (what == WHAT_LIST) {
			proMember.setVisibility(View.GONE);
			tvMemberPro.setText("加载失败");
		}
		PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
	}

	private void parseMembers(JSONArray array) throws Exception {
		ArrayList<MemberInfo> list = new ArrayList<MemberInfo>();
		// Read once so every row is compared with the same id; if no row matches, DEFAULT_MEMBER
		// keeps its old value.
		String current = UserMrg.getMemberSessionId(getApplicationContext());
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			MemberInfo info = new MemberInfo();
			fill(info, obj);
			list.add(info);
			// optString returns an empty string for a missing memberId, so mId is never null here.
			if (info.mId.equals(current)) {
				UserMrg.DEFAULT_MEMBER = info;
			}
		}
		members = list;
		mAdapter.notifyDataSetChanged();
		MainActivity act = (MainActivity) getActivity();
		// The index header is refreshed only when that fragment is attached and has a view, since
		// it may not have been created yet.
		if (act != null && act.getIndexFragment() != null && act.getIndexFragment().isAdded()
				&& act.getIndexFragment().getView() != null) {
			act.getIndexFragment().updateListHeadView();
		}
	}

	private static void fill(MemberInfo info, JSONObject obj) {
		info.mId = obj.optString("memberId");
		info.name = obj.optString("memberName");
		info.sex = obj.optString("sex");
		info.birthday = obj.optString("birthday");
		info.relative = obj.optString("relation");
		info.memberHeight = obj.optString("memberHeight");
		info.memberWeight = obj.optString("memberWeight");
		info.photo = obj.optString("photo");
		// goal defaults to -1 when absent, while score and callreason default to 0.
		info.goal = obj.optInt("goal", -1);
		info.score = obj.optInt("score");
		info.testMsg = obj.optString("testMsg");
		info.diabetes_plan = obj.optString("diabetes_plan");
		info.score_describe = obj.optString("score_describe");
		info.callreason = obj.optInt("callreason");
	}

	private final BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return members.size();
		}

		@Override
		public Object getItem(int position) {
			return members.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.item_member, null);
			}
			MemberInfo info = members.get(position);
			((TextView) convertView.findViewById(R.id.tv_name)).setText(info.name);
			ImageView img = (ImageView) convertView.findViewById(R.id.img_photo);
			// Rows are recycled, so the default icon is set first; otherwise a row without a photo
			// would keep the previous member's picture.
			img.setImageResource(R.drawable.icon_head);
			// optString turns a JSON null into the text 'null', which is skipped just like an
			// empty photo.
			if (!TextUtils.isEmpty(info.photo) && !"null".equalsIgnoreCase(info.photo)) {
				MainActivity.IMG_LOADER.display(img, info.photo);
			}
			convertView.findViewById(R.id.img_tag).setVisibility(isCurrent(info) ? View.VISIBLE : View.INVISIBLE);
			View btnDel = convertView.findViewById(R.id.btn_del);
			View btnCenter = convertView.findViewById(R.id.btn_tocenter);
			// 当前成员不可删除
			btnDel.setVisibility(isEdit && !isCurrent(info) ? View.VISIBLE : View.GONE);
			btnCenter.setVisibility(isEdit ? View.GONE : View.VISIBLE);
			// Tags and listeners are reset on every bind, because a recycled row may have held
			// another member.
			btnDel.setTag(info);
			btnCenter.setTag(info);
			btnDel.setOnClickListener(RightFragment.this);
			btnCenter.setOnClickListener(RightFragment.this);
			return convertView;
		}
	};
}
