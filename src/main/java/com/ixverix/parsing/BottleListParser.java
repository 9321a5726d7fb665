/*
 * Parses an XML bottle-list response into a BottleList. The whole parse runs inside the
 * constructor: a SAX parser feeds the string's bytes to the inner handler, and getBottleList
 * returns the result afterwards. The handler builds Bottle objects and attaches Vintage, Source
 * and UserReview children to them. These are all held in fields of the outer class, and the
 * tagMatcher string records which object is currently being filled. List-level elements such as
 * next_url and banner go straight onto the BottleList, whatever tagMatcher holds.
 */
package com.ixverix.parsing;

import android.content.Context;

import com.ixverix.bean.Bottle;
import com.ixverix.bean.BottleList;
import com.ixverix.bean.Source;
import com.ixverix.bean.UserReview;
import com.ixverix.bean.Vintage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BottleListParser
{
	/**
	 * Created before parsing starts, so getBottleList never returns null, even when the input
	 * holds no bottle elements.
	 */
	private BottleList mBottleList;
	/**
	 * Holds the bottle being built. A later bottle element replaces it only once its start tag is
	 * seen.
	 */
	private Bottle mBottle;
	private Vintage mVintage;
	private Source mSource;
	private UserReview mUserReview;
	/**
	 * Selects the object that receives an ambiguous child such as year or name. It holds "bottle",
	 * "vintage", "source" or "review". Each nested block sets it on entry and resets it to
	 * "bottle" on exit. It starts empty, so per-object fields that appear before the first bottle
	 * start tag are ignored.
	 */
	private String tagMatcher = "";
	
	/**
	 * Parses eagerly, so every parse or configuration error reaches the caller from here and no
	 * object is returned. The context argument is not read in this class.
	 */
	public BottleListParser(Context context, String data) throws IOException, ParserConfigurationException, SAXException
	{
		mBottleList = new BottleList();
		
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		// keep external entities out of the parse where the parser allows it
		try
		{
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e) { }
		catch (SAXException e) { }
		SAXParser parser = parserFactory.newSAXParser();
		// String.getBytes with no argument encodes using the platform default charset, and the
		// parser then decodes those bytes as a stream.
		InputStream is = new ByteArrayInputStream(data.getBytes());
		
		XmlParser xmlParser = new XmlParser();
		parser.parse(is, xmlParser);
		
	}
	/**
	 * Returns the list filled during construction; calling it again yields the same object.
	 */
	public BottleList getBottleList () { return mBottleList; }
	
	/**
	 * Inner class, so its callbacks write directly into the enclosing parser's fields.
	 */
	public class XmlParser extends DefaultHandler
	{
		/**
		 * Text collected since the most recent start tag. For a leaf element this is exactly its
		 * content. For a parent element it also includes earlier child text, so only leaf values
		 * are read from it.
		 */
		private StringBuilder tempValue;
		
		@Override
		public void startDocument() throws SAXException
		{
			super.startDocument();
			return;
		}
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)throws SAXException
		{
			// Reset on every start tag, including unrecognised ones, so a leaf's value never
			// carries text from a sibling.
			tempValue = new StringBuilder();
			// Only these four tags open a new object; any other start tag just resets the text
			// buffer.
			if (qName.equals("bottle"))
			{
				mBottle = new Bottle();
				tagMatcher = "bottle";
			}else
			if (qName.equals("other_vintage"))
			{
				mVintage = new Vintage();
				tagMatcher = "vintage";
			}else
			if (qName.equals("source"))
			{
				mSource = new Source();
				tagMatcher = "source";
			}else
			if (qName.equals("user_review"))
			{
				mUserReview = new UserReview();
				tagMatcher = "review";
			}
		}
		@Override
		public void characters(char[] ch, int start, int length)throws SAXException
		{
			// Null only before the first start tag, which means whitespace before the root is
			// dropped.
			if (tempValue != null)
			{
				// SAX may split one text node across several calls, so chunks are appended rather
				// than assigned.
				for (int i = start; i < start + length; i++) { tempValue.append(ch[i]); }
			}
		}
		/**
		 * Dispatches on the closing tag name through a single if-else chain, so at most one branch
		 * runs per tag. Tags that no branch names are skipped. Field values stay as raw strings;
		 * none are converted to numbers here.
		 */
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			//////////////////////////////////////////////////////////////////
			////////   BOTTLELIST   BOTTLELIST   BOTTLELIST   //////////////////////
			//////////////////////////////////////////////////////////////////
			
			if (qName.equals("next_url"))
			{
				mBottleList.setNextUrl(tempValue.toString());
			}else
			if (qName.equals("venue_name"))
			{
				mBottleList.setVenueName(tempValue.toString());
			}else
			if (qName.equals("banner"))
			{
				mBottleList.setBannerImage(tempValue.toString());
			}else
			if (qName.equals("banner_url"))
			{
				mBottleList.setBannerUrl(tempValue.toString());
			}else
			if (qName.equals("list_image"))
			{
				mBottleList.setListImage(tempValue.toString());
			}
			
			
			
			//////////////////////////////////////////////////////////////////
			////////         VINTAGE            VINTAGE         //////////////////////
			//////////////////////////////////////////////////////////////////
			else
			if (qName.equals("year"))
			{
				// For shared tags like year, tagMatcher picks the target: inside other_vintage the
				// vintage gets it, otherwise the bottle does. In source or review context the
				// value is dropped.
				if (tagMatcher.equals("vintage")){	mVintage.setYear(tempValue.toString()); }else
				if (tagMatcher.equals("bottle")){	mBottle.setYear(tempValue.toString()); }
			}else
			if (qName.equals("bottle_id"))
			{
				if (tagMatcher.equals("vintage")){	mVintage.setBottleId(tempValue.toString()); }else
				if (tagMatcher.equals("bottle")){	mBottle.setBottle_id(tempValue.toString()); }
			}else
			if (qName.equals("bottle_url"))
			{
				if (tagMatcher.equals("vintage")){	mVintage.setBottleUrl(tempValue.toString());	}else
				if (tagMatcher.equals("bottle")){	mBottle.setBottle_url(tempValue.toString());	}
			}else
			if (qName.equals("for_sale"))
			{
				if (tagMatcher.equals("vintage")){	mVintage.setForSale(tempValue.toString());	}else
				if (tagMatcher.equals("bottle")){	mBottle.setFor_sale(tempValue.toString());	}
			}else
			if (qName.equals("retail_price"))
			{
				if (tagMatcher.equals("vintage")){	mVintage.setRetailPrice(tempValue.toString());	}else
				if (tagMatcher.equals("bottle")){	mBottle.setRetail_price(tempValue.toString());	}
			}else
			if (qName.equals("average_retail_price"))
			{
				if (tagMatcher.equals("vintage")){
				}else
				if (tagMatcher.equals("bottle")){
				}
			}else
			if (qName.equals("ixverix_retail_price"))
			{
				if (tagMatcher.equals("vintage")){
				}else
				if (tagMatcher.equals("bottle")){
				}
			}else
			if (qName.equals("other_vintage"))
			{
				// Requires other_vintage to sit inside a bottle, since mBottle must already exist.
				// Resetting tagMatcher lets the bottle's remaining fields after the block land on
				// the bottle.
				mBottle.addVintage(mVintage);
				tagMatcher = "bottle";
			}
			
			
			
			//////////////////////////////////////////////////////////////////
			////////            BOTTLE            BOTTLE          //////////////////////
			//////////////////////////////////////////////////////////////////
			else
			if (qName.equals("wine_id"))
			{
				if (tagMatcher.equals("bottle")){	mBottle.setWine_id(tempValue.toString());	}
			}else
			if (qName.equals("name"))
			{
				// Example: in bottle, then name A, then source, then name B, A goes to the bottle
				// and B to the source. Closing source then switches back to bottle.
				if (tagMatcher.equals("bottle")){	mBottle.setName(tempValue.toString());	}else
				if (tagMatcher.equals("source")){	mSource.setName(tempValue.toString());	}
			}else
			if (qName.equals("wine_name"))
			{
				if (tagMatcher.equals("bottle")){
					mBottle.setWine_name(tempValue.toString());
				}
			}else
			if (qName.equals("url"))
			{
				if (tagMatcher.equals("source")){	mSource.setUrl(tempValue.toString());	}
			}else
			if (qName.equals("source"))
			{
				// Attaches the finished source to the enclosing bottle; a bottle can collect
				// several sources this way, one per source block.
				mBottle.addSource(mSource);
				tagMatcher = "bottle";
			}
			//review
			else
			if (qName.equals("user_name"))
			{
				if (tagMatcher.equals("review")){	mUserReview.setUserName(tempValue.toString());	}
			}else
			if (qName.equals("text"))
			{
				if (tagMatcher.equals("review")){	mUserReview.setText(tempValue.toString());	}
			}else
			if (qName.equals("rating"))
			{
				if (tagMatcher.equals("review")){	mUserReview.setRating(tempValue.toString());	}
			}else
			if (qName.equals("userpicture"))
			{
				if (tagMatcher.equals("review")){	mUserReview.setUserPicture(tempValue.toString());	}
			}else
			if (qName.equals("timestamp"))
			{
				if (tagMatcher.equals("review")){	mUserReview.setTimestamp(tempValue.toString());	}
			}else
			if (qName.equals("user_review"))
			{
				// Same pattern as source: the review is attached only when its closing tag
				// arrives, after all of its fields are set.
				mBottle.addUserReview(mUserReview);
				tagMatcher = "bottle";
			}else
			if (qName.equals("minprice"))
			{
				if (tagMatcher.equals("bottle")){	mBottle.setMinprice(tempValue.toString());	}
			}else
			if (qName.equals("maxprice"))
			{
				if (tagMatcher.equals("bottle")){	mBottle.setMaxprice(tempValue.toString());	}
			}else
			if (qName.equals("price"))
			{
				if (tagMatcher.equals("bottle")){	mBottle.setPrice(tempValue.toString());	}
			}else
			if (qName.equals("region_path"))
			{
				if (tagMatcher.equals("bottle")){	mBottle.setRegion_path(tempValue.toString());	}
			}else
			if (qName.equals("region"))
			{
				if (tagMatcher.equals("bottle")){	mBottle.setRegion(tempValue.toString());	}
			}else
			if (qName.equals("grape"))
			{
				if (tagMatcher.equals("bottle")){	mBottle.setGrape(tempValue.toString());	}
			}else
			if (qName.equals("style"))
			{
				if (tagMatcher.equals("bottle")){	mBottle.setStyle(tempValue.toString());	}
			}else
			if (qName.equals("winery_name"))
			{
				if (tagMatcher.equals("bottle")){	mBottle.setWinery_name(tempValue.toString());	}
			}else
			if (qName.equals("drink_by"))
			{
				if (tagMatcher.equals("bottle")){	mBottle.setDrink_by(tempValue.toString());	}
			}else
			if (qName.equals("average_expert_rating"))
			{
				if (tagMatcher.equals("bottle")){	mBottle.setAverage_expert_rating(tempValue.toString());	}
			}else
			if (qName.equals("average_user_ratings"))
			{
				if (tagMatcher.equals("bottle")){	mBottle.setAverage_user_ratings(tempValue.toString());	}
			}else
			if (qName.equals("user_rating_count"))
			{
				if (tagMatcher.equals("bottle")){	mBottle.setUser_rating_count(tempValue.toString());	}
			}else
			if (qName.equals("bottle_description"))
			{
				if (tagMatcher.equals("bottle")){	mBottle.setBottle_description(tempValue.toString());	}
			}else
			if (qName.equals("winery_url"))
			{
				if (tagMatcher.equals("bottle")){	mBottle.setWinery_url(tempValue.toString());	}
			}
			else
			if (qName.equals("bottle_label"))
			{
				if (tagMatcher.equals("bottle")){	mBottle.setBottle_label(tempValue.toString());	}
			}else
			if (qName.equals("label"))
			{
				if (tagMatcher.equals("bottle")){	mBottle.setLabel(tempValue.toString());	}
			}else
			if (qName.equals("label_thumb"))
			{
				if (tagMatcher.equals("bottle")){	mBottle.setLabel_thumb(tempValue.toString());	}
			}else
			if (qName.equals("size"))
			{
				// The generic tag size maps to the bottle's size field, and only in bottle
				// context.
				if (tagMatcher.equals("bottle")){	mBottle.setBottle_size(tempValue.toString());	}
			}else
			if (qName.equals("glass_price"))
			{
				if (tagMatcher.equals("bottle")){	mBottle.setGlassPrice(tempValue.toString());	}
			}else
			if (qName.equals("half_bottle_price"))
			{
				if (tagMatcher.equals("bottle")){	mBottle.setHalfBottlePrice(tempValue.toString());	}
			}else
			if (qName.equals("bottle_price"))
			{
				if (tagMatcher.equals("bottle")){	mBottle.setBottlePrice(tempValue.toString());	}
			}else
			if (qName.equals("magnum_price"))
			{
				if (tagMatcher.equals("bottle")){	mBottle.setMagnumPrice(tempValue.toString());	}
			}else
			if (qName.equals("double_magnum_price"))
			{
				if (tagMatcher.equals("bottle")){	mBottle.setDoubleMagnumPrice(tempValue.toString());	}
			}
			//	final
			else
			if (qName.equals("bottle"))
			{
				// Each closed bottle also gets a vintage built from its own data, added alongside
				// any other_vintage entries collected earlier.
				Vintage vintage = Vintage.initWithBottle(mBottle, false);
				mBottle.addVintage(vintage);
				// The bottle joins the list only at its closing tag, so a bottle left unclosed
				// when parsing fails is never added. tagMatcher stays "bottle" here until the next
				// nested block.
				mBottleList.addBottle(mBottle);
			}
			
			
		}
	}
}
