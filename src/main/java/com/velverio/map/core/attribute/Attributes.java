/*
 * Holds one feature's attribute values as a JSON object whose allowed keys and value types come
 * from a Fields schema, where each field name maps to a type name. Values arrive either from a
 * JSON object or from the current row of a database cursor, and each is converted by its field's
 * declared type. getCV turns the values back into ContentValues for a database write. Loading from
 * a cursor also builds an annotation string by putting field values into the optional format.
 */
package com.velverio.map.core.attribute;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Attributes extends JSONObject {
    
	private Fields _fields;
	private String _annotationFormat;
	private String _annotation;
	
	public Attributes(Fields fields){
		this(fields, null);
	}
	
	public Attributes(Fields fields, String format){
		_fields = fields;
		_annotationFormat = format;
	}
	
	public Fields getFields(){
		return _fields;
	}
	
	/**
	 * Only keys declared in the field schema are accepted, and the value is stored as given
	 * without checking it against the field's type.
	 */
	public void addValue(String key, Object val) throws JSONException{
		if(!_fields.has(key)){
			throw new JSONException("attr has not that field");
		}else{
			put(key, val);
		}
	}
	
	public String getAnnotationFormat(){
		return _annotationFormat;
	}
	
	public String getAnnotation(){
		return _annotation;
	}
	
	public Object getValue(String key) throws JSONException{
		if(!_fields.has(key)){
			throw new JSONException("attr has not that field");
		}else{
			return get(key);
		}
	}
	
	/**
	 * Every schema field must be present in jsonData with a convertible value, because the
	 * org.json getters throw JSONException otherwise; fields whose type is none of the four known
	 * ones are skipped.
	 */
	public void loadData(JSONObject jsonData) throws JSONException{
        Iterator<String> keys = _fields.keys();
		while(keys.hasNext()){
			String key = keys.next();
			String type = _fields.getString(key);
			if(type.equals(Fields.TYPE.TEXT.toString())){
				String val = jsonData.getString(key);
				put(key, val);
			}else if(type.equals(Fields.TYPE.INTEGER.toString())){
				int val = jsonData.getInt(key);
				put(key, val);
			}else if(type.equals(Fields.TYPE.LONG.toString())){
				long val = jsonData.getLong(key);
				put(key, val);
			}else if(type.equals(Fields.TYPE.DOUBLE.toString())){
				double val = jsonData.getDouble(key);
				put(key, val);
			}
		}		
	}
	
	/**
	 * Reads the cursor's current row, so the caller must move the cursor onto a row first; a
	 * schema field with no matching column makes getColumnIndexOrThrow throw.
	 */
	public void loadData(Cursor cursor) throws JSONException{
		boolean hasAnnotationFormat = false;
		String[] sList = null;
		if(_annotationFormat != null){
			// The format is split on single spaces, and a token is replaced only when it equals
			// "$" plus a field name exactly, so a token such as "$name," with trailing punctuation
			// stays literal.
			sList = _annotationFormat.split(" ");
			hasAnnotationFormat = true;
		}
		
        Iterator<String> keys = _fields.keys();
		while(keys.hasNext()){
			String key = keys.next();
			String type = _fields.getString(key);
			
			if(hasAnnotationFormat){
				int len = sList.length;
				for(int i = 0 ; i < len ; i++){
					if(sList[i].equals("$" + key)){
						String val = cursor.getString(cursor.getColumnIndexOrThrow(key));
						sList[i] = val;
					}
				}				
			}
			
			if(type.equals(Fields.TYPE.TEXT.toString())){
				String val = cursor.getString(cursor.getColumnIndexOrThrow(key));
				put(key, val);
			}else if(type.equals(Fields.TYPE.INTEGER.toString())){
				int val = cursor.getInt(cursor.getColumnIndexOrThrow(key));
				put(key, val);
			}else if(type.equals(Fields.TYPE.LONG.toString())){
				long val = cursor.getLong(cursor.getColumnIndexOrThrow(key));
				put(key, val);
			}else if(type.equals(Fields.TYPE.DOUBLE.toString())){
				double val = cursor.getDouble(cursor.getColumnIndexOrThrow(key));
				put(key, val);
			}
		}

		if(hasAnnotationFormat){
			// Tokens are joined with no separator, so format "$name $id" with name "A" and id 7
			// gives "A7".
			StringBuilder sb = new StringBuilder();
			for(String s : sList){
				sb.append(s);
			}
			_annotation = sb.toString();
		}	
	}
	
	/**
	 * A field that is missing from this object or can't be converted to its declared type is left
	 * out of the result, because the JSONException from each read is caught and ignored.
	 */
	public ContentValues getCV() throws JSONException{
		ContentValues cv = new ContentValues();
        Iterator<String> keys = _fields.keys();
		while(keys.hasNext()){
			String key = keys.next();
			String type = _fields.getString(key);
			try{
				if(type.equals(Fields.TYPE.TEXT.toString())){
					cv.put(key,  getString(key));
				}else if(type.equals(Fields.TYPE.INTEGER.toString())){
					cv.put(key,  getInt(key));
				}else if(type.equals(Fields.TYPE.LONG.toString())){
					cv.put(key,  getLong(key));
				}else if(type.equals(Fields.TYPE.DOUBLE.toString())){
					cv.put(key,  getDouble(key));
				}
			}catch(JSONException ex){}			
		}
		return cv;		
	}
}
