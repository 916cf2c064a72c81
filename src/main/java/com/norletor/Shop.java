package com.norletor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.norletor.util.NetWork;
import com.norletor.util.Session;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 商品的信息
 *
 */
public class Shop {
	private String id;
	private String name;
	private String tag;
	private String tel;
	private Drawable icon;
	private Drawable title;
	/**
	 * Starts empty. Pages are only appended by forPages or replaced by setPages.
	 */
	private List<Drawable> pages=new ArrayList<Drawable>();
	private String text;
	private String url;
	private String seq;
	
	/**
	 * 返回商品在列表显示顺序
	 * @return the seq
	 */
	public String getSeq() {
		return seq;
	}

	/**
	 * 设置商品在列表显示顺序
	 * @param seq the seq to set
	 */
	public Shop setSeq(String seq) {
		this.seq = seq;
		return this;
	}

	public Shop(){
		
	}
	public Shop(String name,String tel,Drawable icon,String url){
		this.name = name;
		this.tel = tel;
		this.icon = icon;
		this.url = url;
	}
	/**
	 * 返回商品ID
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * 设置商品ID
	 * @param id the id to set
	 */
	public Shop setId(String id) {
		this.id = id;
		return this;
	}

	/**
	 * Does not load anything. An empty list throws IndexOutOfBoundsException.
	 */
	public Drawable getFirstPage() {
		return pages.get(0);
	}

	/**
	 * Runs Session.loadPages on every call before counting.
	 */
	public int getTotal(){
		//加载content及图片
		Session.loadPages(this);
		return pages.size();
	}
	/**
	 * 返回商品的名称
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置商品的名称
	 * @param name the name to set
	 */
	public Shop setName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * 返回商品订购电话
	 * @return the tel
	 */
	public String getTel() {
		return tel;
	}

	/**
	 * 设置商品订购电话
	 * @param tel the tel to set
	 */
	public Shop setTel(String tel) {
		this.tel = tel;
		return this;
	}

	/**
	 * 返回商品图标
	 * @return the icon
	 */
	public Drawable getIcon() {
		return icon;
	}

	/**
	 * 设置商品图标
	 * @param icon the icon to set
	 */
	public Shop setIcon(Drawable icon) {
		this.icon = icon;
		return this;
	}

	/**
	 * 返回商品网络连接
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * 设置商品网络连接
	 * @param url the url to set
	 */
	public Shop setUrl(String url) {
		this.url = url;
		return this;
	}
	
	/**
	 * 转换图标
	 * @param url
	 * @return
	 */
	public Shop forIcon(String url){
		// Reads the picture right after linkUrl, so the icon is only set if linkUrl has delivered
		// the stream before it returns.
		MainRec rec = new MainRec();
		NetWork nt = new NetWork(rec);
		nt.linkUrl(url);
		icon = rec.getPic();
		return this;
	}
	
	/**
	 * 转换标题图片
	 * @param url
	 * @return
	 */
	public Shop forTitle(String url){
		MainRec rec = new MainRec();
		NetWork nt = new NetWork(rec);
		nt.linkUrl(url);
		title = rec.getPic();
		return this;
	}
	
	/**
	 * 转换内容页图片
	 * @param urls
	 * @return
	 */
	public Shop forPages(String... urls){
		// Uses one receiver per URL and appends the pages in argument order. No arguments adds
		// nothing.
		MainRec rec=null;
		for(String url:urls){
			rec = new MainRec();
			NetWork nt = new NetWork(rec);
			nt.linkUrl(url);
			pages.add(rec.getPic());
		}
		return this;
	}
	
	/**
	 * 获取标题图片
	 * @return
	 */
	public Drawable getTitle(){
		// Loads lazily only while title is null. Null is returned if it is still unset.
		if(title==null){
			Session.loadTitle(this);
		}
		return title;
	}
	/**
	 * 设置标题图片
	 * @param title
	 * @return
	 */
	public Shop setTitle(Drawable title){
		this.title = title;
		return this;
	}
	
	/**
	 * 返回商品介绍
	 * @return
	 */
	public String getText() {
		return text;
	}
	/**
	 * 设置商品介绍
	 * @param text
	 * @return
	 */
	public Shop setText(String text) {
		// Decodes only these seven references, in this order. Because "&#x26;" is decoded before
		// "&#x3C;", "&#x26;#x3C;" ends up as "<". A null text throws.
		text = text.replace("&#x000A;","\n").replace("&#x0009;","\t").replace("&#x0020;"," ")
		.replace("&#x000D;","\r").replace("&#x26;","&").replace("&#x3C;", "<").replace("&#x3E;",">");
		this.text = text;
		return this;
	}
	/**
	 * @return the pages
	 */
	public List<Drawable> getPages() {
		// Returns the live list, not a copy.
		return pages;
	}
	/**
	 * @param pages the pages to set
	 */
	public void setPages(List<Drawable> pages) {
		this.pages = pages;
	}
	
	/**
	 * 获取商品类型
	 * @return the tag
	 */
	public String getTag() {
		return tag;
	}
	/**
	 * 设置商品类型
	 * @param tag the tag to set
	 */
	public Shop setTag(String tag) {
		this.tag = tag;
		return this;
	}

	/**
	 * Turns a response stream into a Drawable. decodeStream returns null for undecodable data, and
	 * that null is wrapped as is.
	 */
	private class MainRec implements Receive {
		private Drawable pic;

		public Drawable getPic() {
			return pic;
		}

		@Override
		public void receive(InputStream in) {
			Bitmap bit = BitmapFactory.decodeStream(in);
			pic = new BitmapDrawable(bit);

		}
	}
}
