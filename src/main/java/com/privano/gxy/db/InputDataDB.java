/*
 * Holds the questions of the member profile form in its own database and serves them. onCreate
 * builds the table and inserts one row per ROWS entry in array order, so _id order matches ROWS
 * order. getCreateMemberInputModels reads the rows back in that order and splits the pipe-joined
 * option labels and values into parallel arrays. relationName reads ROWS directly and never
 * touches the database. onUpgrade drops the table and reseeds it, so edits to ROWS reach existing
 * installs only when DB_VERSION is raised.
 */
package com.privano.gxy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.privano.gxy.model.InputModel;

import java.util.ArrayList;

/**
 * 成员档案表单的题目数据（表 create_menber）。库随应用创建，题目数据见 ROWS。
 */
public class InputDataDB extends SQLiteOpenHelper {
	private static final String DB_NAME = "input_data.db";
	private static final int DB_VERSION = 1;
	/**
	 * This is a regex because String.split takes one. An unescaped "|" matches the empty string
	 * and would split between every character.
	 */
	private static final String SEP = "\\|";

	/**
	 * 每行：分组名, 题目名称, tag(档案项编码), 类型, 选项, 选项值, 分组编码, 附加(单位)。
	 * 类型：1单选 2数字 3两项勾选 6日期 7文字。无分组名的为必填的基本项。
	 */
	private static final String[][] ROWS = {
		{"", "姓名", "memberName", "7", "", "", "", ""},
		{"", "性别", "sex", "3", "男|女", "1|2", "", ""},
		{"", "与本人关系(男)", "relation", "1", "本人|父亲|丈夫|儿子|爷爷|外公|兄弟|孙子", "CBYBRGX001|CBYBRGX002|CBYBRGX004|CBYBRGX006|CBYBRGX008|CBYBRGX010|CBYBRGX012|CBYBRGX014", "", ""},
		{"", "与本人关系(女)", "relation", "1", "本人|母亲|妻子|女儿|奶奶|外婆|姐妹|孙女", "CBYBRGX001|CBYBRGX003|CBYBRGX005|CBYBRGX007|CBYBRGX009|CBYBRGX011|CBYBRGX013|CBYBRGX015", "", ""},
		{"", "出生日期", "birthday", "6", "", "", "", ""},
		{"", "你是否患高血压或服用过治疗高血压的药物", "GXY01", "1", "是|否", "GXY01_1|GXY01_2", "GXY", ""},
		{"", "何时确诊高血压", "GXY02", "6", "", "", "GXY", ""},
		{"", "看病时是否有固定的医生", "GXY03", "1", "是|否", "GXY03_1|GXY03_2", "GXY", ""},
		{"基本信息（完整的资料有利于健康评估）", "身高", "memberHeight", "2", "", "", "", "cm"},
		{"基本信息（完整的资料有利于健康评估）", "体重", "memberWeight", "2", "", "", "", "kg"},
		{"基本信息（完整的资料有利于健康评估）", "血型", "bloodType", "1", "A型|B型|AB型|O型|不详", "1|2|3|4|5", "", ""},
		{"基本信息（完整的资料有利于健康评估）", "文化程度", "eduLevel", "1", "小学及以下|初中|高中/中专|大专|本科|研究生及以上", "1|2|3|4|5|6", "", ""},
		{"基本信息（完整的资料有利于健康评估）", "职业情况", "profession", "1", "在职|退休|无业|学生|其他", "1|2|3|4|5", "", ""},
		{"基本信息（完整的资料有利于健康评估）", "婚姻情况", "marry", "1", "未婚|已婚|离异|丧偶", "1|2|3|4", "", ""},
		{"基本信息（完整的资料有利于健康评估）", "医疗支付方式", "medicalPayFlag", "1", "城镇职工医保|城镇居民医保|新农合|商业保险|自费", "1|2|3|4|5", "", ""},
		{"生活方式", "是否吸烟", "SHFS01", "1", "从不吸烟|已戒烟|偶尔吸烟|每天吸烟", "SHFS01_1|SHFS01_2|SHFS01_3|SHFS01_4", "SHFS", ""},
		{"生活方式", "是否饮酒（一杯的量是啤酒350ml或红酒150ml或低度白酒45ml）", "SHFS02", "1", "从不|偶尔|每周1-6杯|每天1杯以上", "SHFS02_1|SHFS02_2|SHFS02_3|SHFS02_4", "SHFS", ""},
		{"生活方式", "你多久运动一次，比如健身、跳舞、散步、体力劳动等", "SHFS03", "1", "从不|每周1-2次|每周3-5次|几乎每天", "SHFS03_1|SHFS03_2|SHFS03_3|SHFS03_4", "SHFS", ""},
		{"生活方式", "你平均每次运动多长时间", "SHFS04", "1", "少于30分钟|30-60分钟|60分钟以上", "SHFS04_1|SHFS04_2|SHFS04_3", "SHFS", ""},
		{"既往史", "你上一次做血压测量的时间为", "JWS01", "1", "一周内|一个月内|半年内|一年内|一年以上或从未测量", "JWS01_1|JWS01_2|JWS01_3|JWS01_4|JWS01_5", "JWS", ""},
		{"既往史", "你是否患糖尿病或服用过治疗糖尿病的药物", "JWS02", "1", "是|否", "JWS02_1|JWS02_2", "JWS", ""},
		{"既往史", "你上一次做血糖测量的时间为？", "JWS03", "1", "一周内|一个月内|半年内|一年以上", "JWS03_1|JWS03_2|JWS03_3|JWS03_4", "JWS", ""},
		{"既往史", "你是否患高胆固醇或服用过治疗高胆固醇的药物", "JWS04", "1", "是|否", "JWS04_1|JWS04_2", "JWS", ""},
		{"既往史", "你上一次做胆固醇测试的时间为？", "JWS05", "1", "半年内|一年内|一年以上|从未测试", "JWS05_1|JWS05_2|JWS05_3|JWS05_4", "JWS", ""},
		{"既往史", "你是否曾患妊娠糖尿病或您刚出生的孩子体重是否>4kg或<2.5kg？", "JWS06", "1", "是|否", "JWS06_1|JWS06_2", "JWS", ""},
		{"家族史", "你的近亲中是否有糖尿病患者", "JZS01", "1", "是|否|不清楚", "JZS01_1|JZS01_2|JZS01_3", "JZS", ""},
		{"家族史", "你的近亲中是否有高血压患者", "JZS02", "1", "是|否|不清楚", "JZS02_1|JZS02_2|JZS02_3", "JZS", ""},
	};

	public InputDataDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/** 与本人关系代码的称呼（取自表单的关系选项），未知的代码为 null */
	public static String relationName(String code) {
		// Both relation rows, the male list and the female list, are searched in ROWS order. For
		// example, CBYBRGX005 is not in the male row, so the search goes on to the female row and
		// returns 妻子. The shared code CBYBRGX001 is found in the first row.
		for (String[] row : ROWS) {
			if ("relation".equals(row[2])) {
				String[] names = row[4].split(SEP);
				String[] codes = row[5].split(SEP);
				// A label and a code at the same index belong together.
				for (int i = 0; i < codes.length; i++) {
					if (codes[i].equals(code)) {
						return names[i];
					}
				}
			}
		}
		// Returns null for a null code or any code that appears in no relation row.
		return null;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// TYPE is the only integer column; _id auto-increments in insert order, which later fixes
		// the read order.
		db.execSQL("CREATE TABLE " + InputModel.TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ InputModel.TAG + " TEXT, " + InputModel.NAME + " TEXT, " + InputModel.DEF_VALUE + " TEXT, "
				+ InputModel.EXTRA + " TEXT, " + InputModel.ITEM_VALUES + " TEXT, " + InputModel.ITEMS + " TEXT, "
				+ InputModel.TYPE + " INTEGER, " + InputModel.TAG_GROUP + " TEXT, " + InputModel.GROUP + " TEXT)");
		for (String[] row : ROWS) {
			ContentValues values = new ContentValues();
			values.put(InputModel.GROUP, row[0]);
			values.put(InputModel.NAME, row[1]);
			values.put(InputModel.TAG, row[2]);
			// The type column is parsed with Integer.parseInt, so a non-numeric type in ROWS
			// throws during creation.
			values.put(InputModel.TYPE, Integer.parseInt(row[3]));
			values.put(InputModel.ITEMS, row[4]);
			values.put(InputModel.ITEM_VALUES, row[5]);
			values.put(InputModel.TAG_GROUP, row[6]);
			values.put(InputModel.EXTRA, row[7]);
			// Every question starts with an empty default.
			values.put(InputModel.DEF_VALUE, "");
			db.insert(InputModel.TABLE_NAME, null, values);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change throws away the table and reseeds it from ROWS, so nothing stored in
		// it survives an upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + InputModel.TABLE_NAME);
		onCreate(db);
	}

	/** 表单的全部题目，按表中的顺序 */
	public ArrayList<InputModel> getCreateMemberInputModels() {
		ArrayList<InputModel> list = new ArrayList<InputModel>();
		// Ordering by _id reproduces ROWS order, which keeps the required items first and each
		// group together.
		Cursor c = getReadableDatabase().query(InputModel.TABLE_NAME, null, null, null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				InputModel m = new InputModel();
				m.tag = c.getString(c.getColumnIndex(InputModel.TAG));
				m.name = c.getString(c.getColumnIndex(InputModel.NAME));
				m.defValue = c.getString(c.getColumnIndex(InputModel.DEF_VALUE));
				m.extra = c.getString(c.getColumnIndex(InputModel.EXTRA));
				m.type = c.getInt(c.getColumnIndex(InputModel.TYPE));
				m.tagGroup = c.getString(c.getColumnIndex(InputModel.TAG_GROUP));
				m.group = c.getString(c.getColumnIndex(InputModel.GROUP));
				String items = c.getString(c.getColumnIndex(InputModel.ITEMS));
				// Only questions with options (types 1 and 3 in ROWS) get items and itemValues;
				// text, number and date questions leave both unset. For example, "男|女" with "1|2"
				// gives items {男, 女} and itemValues {1, 2}.
				if (!TextUtils.isEmpty(items)) {
					m.items = items.split(SEP);
					m.itemValues = c.getString(c.getColumnIndex(InputModel.ITEM_VALUES)).split(SEP);
				}
				list.add(m);
			}
		} finally {
			// The cursor is closed even when a column lookup throws.
			c.close();
		}
		return list;
	}
}
