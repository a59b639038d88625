/*
 * Offers to save a phone number to the device contacts, and the constructor shows the offer dialog
 * at once. The dialog's save button first asks the contacts provider whether the number already
 * exists, and only otherwise inserts a new contact. addContact() creates an empty raw contact and
 * then attaches a name row and a phone row, both keyed by the new raw contact id. It works through
 * the Context it is given rather than through its own Activity lifecycle.
 */
package bellaro.fast.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.PhoneLookup;
import android.widget.TextView;
import android.widget.Toast;

public class SavaPhone extends Activity{
	private Context context=null;
	private String name="";
	private String phone="";
	public Toast tiast=null;
	/**
	 * A one-element item list for setItems; init() appends the number to its label.
	 */
	private String[] tips = {"手机/固话："};
	public SavaPhone(Context c,String name,String phone){
		this.context=c;
		this.name=name;
		this.phone=phone;
		init();
	}
	public void init(){
		tips[0]=tips[0]+phone;
		// An empty number skips the save dialog and shows a notice dialog instead.
		if(!phone.equals("")){
			TextView tv=new DialogView(context, "保存号码").init();
			new AlertDialog.Builder(context)  
	        .setCustomTitle(tv)// 自定义Title  
			.setItems(tips, null)
			.setNegativeButton("取消", null)
			.setPositiveButton("保存至通讯录", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
        			// This is a phone-filter lookup on the number; any row returned counts as an
        			// existing contact, however many there are.
        			Uri uri = Uri.parse("content://com.android.contacts/data/phones/filter/" + phone); 
        			ContentResolver resolver = context.getContentResolver();
        			Cursor phoneCursor = resolver.query(uri, new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null); 
        			boolean exists=false;
        			while (phoneCursor.moveToNext()) { 
        				exists=true; 
        			}
        			phoneCursor.close();
        			if(exists==true){
        				new AlertDialog.Builder(context).setTitle("温馨提示")
        				.setMessage("该号码已存在！")
        				.setPositiveButton("确定", null)
        				.show();
        			}else{
        				addContact();
      					tiast = Toast.makeText(context, "添加联系人成功，可以去联系人列表查看", Toast.LENGTH_SHORT); 
        				tiast.show();
        			}
                    
				}
			}).show();
		}else{
			new AlertDialog.Builder(context).setTitle("温馨提示")
			.setMessage("该号码已添加！")
			.setPositiveButton("确定", null)
			.show();
		}
	}
	
	/**
	 * This needs the WRITE_CONTACTS permission, and it runs only after the lookup in init() found
	 * no match.
	 */
	public void addContact(){
		Uri uri = Uri.parse("content://com.android.contacts/raw_contacts"); 
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues(); 
		// Inserting empty values creates the raw contact; the id parsed from the returned URI
		// links both data rows below to it.
		long rawContactId = ContentUris.parseId(resolver.insert(uri, values));
		uri = Uri.parse("content://com.android.contacts/data"); 
		values.put(StructuredName.RAW_CONTACT_ID, rawContactId); 
		values.put(StructuredName.MIMETYPE, "vnd.android.cursor.item/name"); 
		values.put(StructuredName.GIVEN_NAME, name+"（云溪科技）"); 
		values.put(StructuredName.DISPLAY_NAME, name+"（云溪科技）"); 
		resolver.insert(uri, values); 
		// Clearing the values lets the phone row reuse the same ContentValues without carrying
		// over the name columns.
		values.clear(); 

		values.put(Phone.RAW_CONTACT_ID, rawContactId); 
		values.put(Phone.MIMETYPE, "vnd.android.cursor.item/phone_v2"); 
		// An 11-character number is stored as TYPE 2 (mobile) and anything else as TYPE 1 (home).
		// For example, an 8-digit landline gets 1.
		if(phone.length()==11){
			values.put(Phone.TYPE, "2"); 
		}else{
			values.put(Phone.TYPE, "1");
		}
		values.put(Phone.NUMBER, phone); 
		resolver.insert(uri, values); 
		values.clear(); 
	} 
}
