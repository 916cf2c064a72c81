/*
 * Parses an XML stream into a DOM and turns it into shop lists keyed by category name. parser
 * returns null when parsing fails, so a caller has to check before passing the result to
 * parserShop. parserShop visits every "type" element under the root, appends its name to the seq
 * list in Data, and builds a Shop from each direct "shop" child, including the text of its "page"
 * children.
 */
package com.norletor.util;

import android.util.Log;

import com.norletor.Data;
import com.norletor.Shop;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParserXML {
	public static Document parser(InputStream in){
	  Document dom=null;
	  DocumentBuilderFactory dbfactory=DocumentBuilderFactory.newInstance();
	  // refuse DOCTYPE declarations where the parser supports it, so no external entities are loaded
	  try {
		dbfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	  } catch (ParserConfigurationException ignored) {
	  }
	  try {
		DocumentBuilder builder=dbfactory.newDocumentBuilder();
		dom=builder.parse(in);
	} catch (Exception e) {
		Log.w("xml", "解析异常");
		e.printStackTrace();
	}
	  return dom;
	}
	
	public static HashMap<String,List<Shop>> parserShop(Document dom){
	  	HashMap<String,List<Shop>> data=new HashMap<String,List<Shop>>();
		Element root=dom.getDocumentElement();//根元素
		NodeList ls=root.getElementsByTagName("type");
		Log.v("nodelength", String.valueOf(ls.getLength()));
		// Each shop's tag is its category index i and its seq is its position l among shop
		// children; the third shop of the second type gets tag "1" and seq "2".
		for(int i=0;i<ls.getLength();i++){
			Node type=ls.item(i);	
			String tagname=type.getAttributes().getNamedItem("name").getNodeValue();
			// This method only appends to seq, so the list grows in document order. A repeated
			// type name is added twice, while the map keeps the last list under that name.
			Data.getData(null).getSeq().add(tagname) ;
			Log.v("tagname", tagname);
			NodeList sps=type.getChildNodes();//取得type子元素
			List<Shop> shops=new ArrayList<Shop>();
			int l=0;
			for(int j=0;j<sps.getLength();j++){
 				Node nsp=sps.item(j);
				// Children that aren't shop elements, such as whitespace text nodes, are skipped
				// without advancing l.
				if(nsp.getNodeName().equalsIgnoreCase("shop")){
					NamedNodeMap attrs=nsp.getAttributes();
					// getNamedItem returns null for a missing attribute, so a shop lacking any of
					// these six attributes throws and stops the whole parse.
					Shop shop=new Shop()
					.setId(attrs.getNamedItem("id").getNodeValue())
					.setName(attrs.getNamedItem("name").getNodeValue())
					.setTel(attrs.getNamedItem("tel").getNodeValue())
					.setText(attrs.getNamedItem("ders").getNodeValue())
					.forIcon(attrs.getNamedItem("icon").getNodeValue())
					.forTitle(attrs.getNamedItem("title").getNodeValue())			
					.setTag(String.valueOf(i))
					.setSeq(String.valueOf(l));
					NodeList pagenode=nsp.getChildNodes();
					for(int k=0;k<pagenode.getLength();k++){
						Node page=pagenode.item(k);
						if(page.getNodeName().equalsIgnoreCase("page")){
							// The page text is the element's first child; an empty page element
							// has none.
							shop.forPages(page.getFirstChild().getNodeValue());
					    
						}
					}
					shops.add(shop);
					l++;
			    }
			}
			data.put(tagname, shops);
			Log.v(tagname, "完成");
		}
		Log.v("parser Data size", String.valueOf(data.size()));
		return data;
	}

}
