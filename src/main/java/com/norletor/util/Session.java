/*
 * Stores shops as a folder tree under the app's data root and reads them back. saveShop writes a
 * colon-joined info record, JPEG-encoded title and icon, optional text and numbered page images
 * under root/tag/id. load rebuilds every shop in one tag folder with only its icon and text, and
 * loadTitle and loadPages add the larger images later. saveSeq keeps a colon-joined list in a
 * single "seq" file.
 */
package com.norletor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.norletor.Data;
import com.norletor.Shop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {	
	public static void saveSeq(List<String> seq){
		Log.v("save seq", seq.size()+"");
		String sp = Data.getData(null).getRoot()+File.separator+"seq";
		StringBuffer sb = new StringBuffer();
		// Colons go only between entries, so ["a","b","c"] becomes "a:b:c" and an empty list
		// writes zero bytes.
		for(int i = 0; i < seq.size();i++){
			sb.append(seq.get(i));
			if(i < seq.size()-1)
				sb.append(":");
		}
		Log.v("saveSeq", sb.toString());
		DataBase.saveData(sp, sb.toString().getBytes());
	}
	
	public static void saveShop(Shop shop){
		// The trailing separator lets each file name be appended directly.
		String sp = Data.getRootPath()+File.separator+shop.getTag()+File.separator+shop.getId()+File.separator;
		// load reads these fields back by index, so the order id, name, tel, seq must stay the
		// same in both places.
		String shopInfo = shop.getId()+":"+shop.getName()+":"+shop.getTel()+":"+shop.getSeq();
		DataBase.saveData(sp+"shop", shopInfo.getBytes());
		DataBase.saveData(sp+"title", drawableToByte(shop.getTitle()));
		DataBase.saveData(sp+"icon", drawableToByte(shop.getIcon()));
		if(shop.getText()!=null)
			DataBase.saveData(sp+"text", shop.getText().getBytes());
		sp += "pages"+File.separator;
		List<Drawable> pages = shop.getPages();
		for(int i = 0; i < pages.size(); i++)
			DataBase.saveData(sp+i, drawableToByte(pages.get(i)));
		Log.v(shop.getId(), "has been saved");
	}
	
	private static byte[] drawableToByte(Drawable d){
		// Any drawable that is not a BitmapDrawable fails this cast with ClassCastException.
		BitmapDrawable  bd = (BitmapDrawable) d;
		Bitmap bitmap = bd.getBitmap();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}
	
	public static List<Shop> load(File tagRoot){
		String tag = tagRoot.getName();
		File[] shops = tagRoot.listFiles();	
		List<Shop> shopList = new ArrayList<Shop>();
		// Each child of the tag folder is treated as one shop folder holding a "shop" record.
		for(File shop : shops){
			Shop sp = new Shop();
			sp.setTag(tag);
			String[] content = DataBase.readText(new File(shop, "shop")).split(":");
			sp.setId(content[0]).setName(content[1]).setTel(content[2])
			  .setIcon(loadPic(new File(shop, "icon").getAbsolutePath()))
			  .setSeq(content[3]);
			File txt = new File(shop, "text");
			if(txt.exists())
				sp.setText(DataBase.readText(txt));
			shopList.add(sp);
			Log.v("load shop", sp.getId());
		}
		return shopList;
	}

	public static void loadPages(Shop shop) {
		// Pages are read only while the list is empty, so repeat calls do not add duplicates.
		if(shop.getPages().size()<=0){
			File pages = new File(Data.getRootPath()+File.separator+shop.getTag()+File.separator+shop.getId(),"pages");
			File[] pageList = pages.listFiles();
			// a shop saved with no pages has no pages folder
			if(pageList==null)
				return;
			// saveShop names the pages 0, 1, 2…, and listFiles returns them in no set order
			Arrays.sort(pageList, (a, b) -> Integer.parseInt(a.getName()) - Integer.parseInt(b.getName()));
			for(File page : pageList){
				shop.getPages().add(loadPic(page.getAbsolutePath()));
			}
		}
	}

	public static void loadTitle(Shop shop) {
		File title= new File(Data.getRootPath()+File.separator+shop.getTag()+File.separator+shop.getId(),"title");
		shop.setTitle(loadPic(title.getAbsolutePath()));		
	}


	/**
	 * BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
	 */
	private static Drawable loadPic(String path){
		return new BitmapDrawable(BitmapFactory.decodeFile(path));
	}
}
