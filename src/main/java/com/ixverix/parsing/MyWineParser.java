/*
 * Turns an XML response into a list of Bottle objects with a SAX parser, and does all the parsing
 * inside the constructor, so getBottleList can be called as soon as the object exists. The inner
 * handler keeps its state in the outer class fields: the bottle being built, the child object
 * currently open (vintage, source, user review or review), a list for each kind of child, and
 * mTagMatcher, which records which of these is open. startElement creates objects and resets the
 * text buffer, and characters accumulates text. endElement then stores the text through a setter
 * chosen by tag name and mTagMatcher, and adds finished objects to their lists.
 */
package com.ixverix.parsing;

import android.content.Context;

import com.ixverix.bean.Bottle;
import com.ixverix.bean.ReviewBean;
import com.ixverix.bean.Source;
import com.ixverix.bean.UserReview;
import com.ixverix.bean.Vintage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MyWineParser extends DefaultHandler {

	/**
	 * Holds one of "bottle", "vintage", "source", "userreview" or "review" once a matching start
	 * tag is seen. It starts empty, so a shared tag such as name or rating seen before any bottle
	 * matches no branch and its text is dropped.
	 */
	private String mTagMatcher = "";

	/**
	 * Each completed bottle is appended at its end tag, in document order; getBottleList hands out
	 * a new list holding these same objects.
	 */
	private ArrayList<Bottle> mMyWineBeanList = new ArrayList<Bottle>();
	
	/**
	 * Replaced at every bottle start tag. Bottle-only tags such as cork_id write to it with no
	 * check of mTagMatcher, so they are expected inside a bottle element.
	 */
	private Bottle mMyWineBean;
	private Vintage mVintage;
	/**
	 * These lists are created anew at each bottle start tag, so every bottle gets its own vintage,
	 * source and review lists.
	 */
	private ArrayList<Vintage> mVintageList;

	private Source mSource;
	private ArrayList<Source> mSourceList;

	private UserReview mUserReview;
	private ArrayList<UserReview> mUserReviewList;
	
	private ReviewBean mReviewBean;
	private ArrayList<ReviewBean> mReviewList;

	/**
	 * Parsing runs to completion here, and malformed XML throws SAXException out of the
	 * constructor, so the caller never gets an instance with a half-built list.
	 */
	public MyWineParser(Context context, String responseText)
			throws IOException, ParserConfigurationException, SAXException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		// The whole response is read from memory; getBytes() encodes it with the platform default
		// charset.
		InputStream is = new ByteArrayInputStream(responseText.getBytes());
		sp.parse(is, new XmlParser());
	}

	/**
	 * A non-static inner class, so its callbacks write straight into the enclosing parser's
	 * fields.
	 */
	public class XmlParser extends DefaultHandler {
		/**
		 * Text of the element being read. It stays null until the first start tag, so characters
		 * before any element are ignored. Because it is reset at every start tag, a parent's end
		 * tag sees only the text that followed its last child's start.
		 */
		private StringBuilder tempValue = null;

		// external entities are never loaded
		@Override
		public InputSource resolveEntity(String publicId, String systemId)
				throws IOException, SAXException {
			// An empty reader means any external entity the document refers to is read as empty
			// content.
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// A fresh buffer per start tag keeps text from the previous element out of the next
			// value.
			tempValue = new StringBuilder();
			if (qName.equals("bottle")) {
				mMyWineBean = new Bottle();
				mTagMatcher = "bottle";
				mVintageList = new ArrayList<Vintage>();
				mSourceList = new ArrayList<Source>();
				mUserReviewList = new ArrayList<UserReview>();
				mReviewList = new ArrayList<ReviewBean>();
			} else if (qName.equals("other_vintage")) {
				mVintage = new Vintage();
				// From here until the other_vintage end tag, shared tags such as year, bottle_id
				// and retail_price go to the vintage instead of the bottle.
				mTagMatcher = "vintage";
			} else if (qName.equals("source")) {
				mSource = new Source();
				mTagMatcher = "source";
			} else if (qName.equals("user_review")) {
				mUserReview = new UserReview();
				mTagMatcher = "userreview";
			} else if (qName.equals("review")) {
				mReviewBean = new ReviewBean();
				mTagMatcher = "review";
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (tempValue != null) {
				// Appends only the slice start..start+length. SAX may deliver one element's text
				// over several calls, so appending rather than replacing keeps the whole value.
				for (int i = start; i < (start + length); i++) {
					tempValue.append(ch[i]);
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {

			// Each end tag takes one branch chosen by its name; tag names not listed here fall
			// through, and their text is discarded.
			if (qName.equals("cork_id")) {
				mMyWineBean.setCork_id(tempValue.toString());
			} else if (qName.equals("cork_uuid")) {
				mMyWineBean.setCork_uuid(tempValue.toString());
			} else if (qName.equals("description")) {
				mMyWineBean.setDescription(tempValue.toString());
			} else if (qName.equals("public_note")) {
				mMyWineBean.setPublic_note(tempValue.toString());
			} else if (qName.equals("location")) {
				mMyWineBean.setLocation(tempValue.toString());
			} else if (qName.equals("cork_rating")) {
				// Only a cork_rating seen while the bottle itself is open is kept; one inside any
				// child element is ignored.
				if (mTagMatcher.equals("bottle")) {
					mMyWineBean.setCork_rating(tempValue.toString());
				}
			} else if (qName.equals("cork_want")) {
				mMyWineBean.setCork_want(tempValue.toString());
			} else if (qName.equals("cork_own")) {
				mMyWineBean.setCork_own(tempValue.toString());
			} else if (qName.equals("cork_drank")) {
				mMyWineBean.setCork_drank(tempValue.toString());
			} else if (qName.equals("cork_ordered")) {
				mMyWineBean.setCork_ordered(tempValue.toString());
			} else if (qName.equals("cork_year")) {
				// cork_year fills both fields, so the order of tags matters: with cork_year 2010
				// followed by year 2012 in the bottle scope, year ends up as 2012.
				mMyWineBean.setCork_year(tempValue.toString());
				mMyWineBean.setYear(tempValue.toString());
			} else if (qName.equals("cork_price")) {
				mMyWineBean.setCork_price(tempValue.toString());
			} else if (qName.equals("cork_poi")) {
				mMyWineBean.setCork_poi(tempValue.toString());
			} else if (qName.equals("cork_bottle_count")) {
				mMyWineBean.setCork_bottle_count(tempValue.toString());
			} else if (qName.equals("cork_created_at")) {
				mMyWineBean.setCork_created_at(tempValue.toString());
			} else if (qName.equals("bottle_id")) {
				// A bottle_id inside a source, user review or review element matches neither
				// branch and is dropped.
				if (mTagMatcher.equals("vintage")) {
					mVintage.setBottleId(tempValue.toString());
				} else if (mTagMatcher.equals("bottle")) {
					mMyWineBean.setBottle_id(tempValue.toString());
				}

			} else if (qName.equals("bottle_url")) {
				if (mTagMatcher.equals("vintage")) {
					mVintage.setBottleUrl(tempValue.toString());
				} else if (mTagMatcher.equals("bottle")) {
					mMyWineBean.setBottle_url(tempValue.toString());
				}
			}

			else if (qName.equals("wine_id")) {
				mMyWineBean.setWine_id(tempValue.toString());
			} else if (qName.equals("name")) {
				// name is stored only for the bottle or a source; inside a vintage or review it is
				// ignored.
				if (mTagMatcher.equals("bottle")) {
					mMyWineBean.setName(tempValue.toString());
				} else if (mTagMatcher.equals("source")) {
					mSource.setName(tempValue.toString());
				} 
			}   else if (qName.equals("wine_name")) {
				mMyWineBean.setWine_name(tempValue.toString());
			} else if (qName.equals("minprice")) {
				mMyWineBean.setMinprice(tempValue.toString());
			} else if (qName.equals("maxprice")) {
				mMyWineBean.setMaxprice(tempValue.toString());
			} else if (qName.equals("price")) {
				mMyWineBean.setPrice(tempValue.toString());
			} else if (qName.equals("rating")) {
				// rating can go to one of three objects depending on which element is open.
				if (mTagMatcher.equals("bottle")) {
					mMyWineBean.setRating(tempValue.toString());
				} else if (mTagMatcher.equals("userreview")) {
					mUserReview.setRating(tempValue.toString());
				}else if(mTagMatcher.equals("review")){
					mReviewBean.setRating(tempValue.toString());
				}
			} else if (qName.equals("userpicture")) {
				if (mTagMatcher.equals("userreview")) {
					mUserReview.setUserPicture(tempValue.toString());
				}
			} else if (qName.equals("year")) {
				if (mTagMatcher.equals("vintage")) {
					mVintage.setYear(tempValue.toString());
				}else if(mTagMatcher.equals("bottle")){
					mMyWineBean.setYear(tempValue.toString());
				}
			} else if (qName.equals("region_path")) {
				mMyWineBean.setRegion_path(tempValue.toString());
			} else if (qName.equals("region")) {
				mMyWineBean.setRegion(tempValue.toString());
			} else if (qName.equals("grape")) {
				mMyWineBean.setGrape(tempValue.toString());
			} else if (qName.equals("style")) {
				mMyWineBean.setStyle(tempValue.toString());
			} else if (qName.equals("winery_name")) {
				mMyWineBean.setWinery_name(tempValue.toString());
			} else if (qName.equals("drink_by")) {
				mMyWineBean.setDrink_by(tempValue.toString());
			} else if (qName.equals("retail_price")) {
				if (mTagMatcher.equals("vintage")) {
					mVintage.setRetailPrice(tempValue.toString());
				}else if(mTagMatcher.equals("bottle")){
					mMyWineBean.setRetail_price(tempValue.toString());
				}
			} else if (qName.equals("average_retail_price")) {
				if (mTagMatcher.equals("vintage")) {
				}else if(mTagMatcher.equals("bottle")){
				}
			} else if (qName.equals("ixverix_retail_price")) {
				if (mTagMatcher.equals("vintage")) {
				}else if(mTagMatcher.equals("bottle")){
				}
			} else if (qName.equals("for_sale")) {
				if (mTagMatcher.equals("vintage")) {
					mVintage.setForSale(tempValue.toString());
				}else if(mTagMatcher.equals("bottle")){
					mMyWineBean.setFor_sale(tempValue.toString());
				}
			} else if (qName.equals("average_expert_rating")) {
				mMyWineBean.setAverage_expert_rating(tempValue.toString());
			} else if (qName.equals("average_user_ratings")) {
				mMyWineBean.setAverage_user_ratings(tempValue.toString());
			} else if (qName.equals("user_rating_count")) {
				mMyWineBean.setUser_rating_count(tempValue.toString());
			}
			else if (qName.equals("cellar_location")) {
				mMyWineBean.setCellar_location(tempValue.toString());
			}
			else if (qName.equals("secondary_varietals")) {
				mMyWineBean.setSecondary_varietals(tempValue.toString());
			}
			else if (qName.equals("alcohol_content")) {
				mMyWineBean.setAlcohol_content(tempValue.toString());
			}
			else if (qName.equals("curation_state")) {
				mMyWineBean.setCuration_state(tempValue.toString());
			}
			else if (qName.equals("curation_request_status")) {
				mMyWineBean.setCuration_request_status(tempValue.toString());
			}
			else if (qName.equals("curation_request_type")) {
				mMyWineBean.setCuration_request_type(tempValue.toString());
			}
			else if (qName.equals("bottle_description")) {
				mMyWineBean.setBottle_description(tempValue.toString());
			}
			else if (qName.equals("winery_url")) {
				mMyWineBean.setWinery_url(tempValue.toString());
			}
			else if (qName.equals("bottle_label")) {
				mMyWineBean.setBottle_label(tempValue.toString());
			}
			else if (qName.equals("label")) {
				mMyWineBean.setLabel(tempValue.toString());
			}
			else if (qName.equals("label_thumb")) {
				mMyWineBean.setLabel_thumb(tempValue.toString());
			}
			/**
			 * Source tags
			 */
			else if (qName.equals("url")) {
				if (mTagMatcher.equals("source")) {
					mSource.setUrl(tempValue.toString());
				}else if(mTagMatcher.equals("review")){
					mReviewBean.setUrl(tempValue.toString());
				}
			}
			/**
			 * User Review Tags
			 */
			else if (qName.equals("user_name")) {
				if (mTagMatcher.equals("userreview")) {
					mUserReview.setUserName(tempValue.toString());
				}
			}
			else if (qName.equals("text")) {
				if (mTagMatcher.equals("userreview")) {
					mUserReview.setText(tempValue.toString());
				}
				// This is a separate if, not else-if, but since mTagMatcher holds a single value,
				// at most one of the two setters runs.
				if(mTagMatcher.equals("review")){
					mReviewBean.setText(tempValue.toString());
				}
			}
			else if (qName.equals("timestamp")) {
				if (mTagMatcher.equals("userreview")) {
					mUserReview.setTimestamp(tempValue.toString());
				}
			}
			/**
			 * Review Bean Tags
			 */
			else if (qName.equals("publisher")) {
				// publisher, review_category and review_source ignore mTagMatcher and always go to
				// the most recently started review object.
				mReviewBean.setPublisher(tempValue.toString());
			}
			else if (qName.equals("review_category")) {
				 mReviewBean.setReview_category(tempValue.toString());
			}
			else if (qName.equals("review_source")) {
				 mReviewBean.setReview_source(tempValue.toString());
			}
				
			else if (qName.equals("bottle")) {
				// add the bottle itself as one of its vintages
				Vintage v = Vintage.initWithBottle(mMyWineBean, false);
				// This runs after all of the bottle's child tags have been handled, so the vintage
				// is built from the bottle's final field values.
				mMyWineBean.addVintage(v);
				mMyWineBeanList.add(mMyWineBean);
				// Resetting here leaves the matcher at bottle between two bottle elements.
				mTagMatcher = "bottle";
			} else if (qName.equals("other_vintage")) {
				// Each other_vintage joins the list as it closes, and the matcher returns to
				// bottle, so tags after it, such as name, target the bottle again. This assumes
				// child elements of these kinds do not nest inside one another.
				mVintageList.add(mVintage);
				mTagMatcher = "bottle";
			} else if (qName.equals("source")) {
				mSourceList.add(mSource);
				mTagMatcher = "bottle";
			}else if (qName.equals("user_review")) {
				mUserReviewList.add(mUserReview);
				mTagMatcher = "bottle";
			}
			else if (qName.equals("review")) {
				mReviewList.add(mReviewBean);
				mTagMatcher = "bottle";
			}
			else if (qName.equals("other_vintages")) {
				// add vintage list to main bean and reset tag
				mMyWineBean.setVintageList(mVintageList);
				// The list is attached only when the other_vintages wrapper closes; a bottle with
				// no such wrapper never has setVintageList called from this parser.
				mTagMatcher = "bottle";
			} else if (qName.equals("sources")) {
				// add source list to main bean and reset tag
				mMyWineBean.setSources(mSourceList);
				mTagMatcher = "bottle";
			}else if (qName.equals("user_reviews")) {
				// add user review list to main bean and reset tag
				mMyWineBean.setUserReviewList(mUserReviewList);
				mTagMatcher = "bottle";
			}
			else if (qName.equals("reviews")) {
				// add review list to main bean and reset tag
				mMyWineBean.setReviewBeanList(mReviewList);
				mTagMatcher = "bottle";
			}
		}
	}

	/**
	 * Returns a new ArrayList holding the same Bottle objects in parse order. Callers can add or
	 * remove entries without touching the parser's list, but changes to a Bottle are shared.
	 */
	public ArrayList<Bottle> getBottleList() {
		ArrayList<Bottle> mFinalList = new ArrayList<Bottle>();
		for (Bottle b : mMyWineBeanList) {
			mFinalList.add(b);
		}
		return mFinalList;
	}

}
