/*
 * Parses an XML text describing a scanned bottle into a Bottle object, along with its other
 * vintages, sources, user reviews and reviews. All parsing happens in the constructor: a SAX
 * parser streams the document through the inner XmlParser handler, which writes into the outer
 * object's fields. startElement creates the object for a container element and records which kind
 * is open, characters collects text, and endElement copies that text into the object currently
 * open or files a finished object into its list. Once construction returns, getUrl reports whether
 * a bottle element was seen and getBottle returns the first parsed bottle.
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
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds both the parse state and the results, so each instance parses exactly one document and is
 * then only read.
 */
public class ImageScanParser extends DefaultHandler {
    
    private String url = "";
    /**
     * Status string read through getUrl: it stays "noResult" unless a bottle element starts, which
     * sets it to "found".
     */
    private String response = "noResult";
    /**
     * Names the container most recently opened: "bottle", "vintage", "source", "userreview" or
     * "review". It is set only when a container starts and never cleared when one ends, so a
     * shared tag such as name or year is routed by whichever container opened last.
     */
    private String mTagMatcher = "";

    /**
     * Objects being filled for the container currently open; each is replaced by a fresh instance
     * when its start tag is seen.
     */
    private Bottle mBottle;
    private Vintage mVintage;
    private UserReview mUserReview;
    private ReviewBean mReviewBean;
    private Source mSource;

    /**
     * Created once per parser and never cleared, so every element of a kind anywhere in the
     * document is appended to the same list.
     */
    private ArrayList<Bottle> mBottleList = new ArrayList<Bottle>();
    private ArrayList<Vintage> mVintageList = new ArrayList<Vintage>();
    private ArrayList<Source> mSourceList = new ArrayList<Source>();
    private ArrayList<UserReview> mUserReviewList = new ArrayList<UserReview>();
    private ArrayList<ReviewBean> mReviewList = new ArrayList<ReviewBean>();

    /**
     * The response parameter is the XML text itself and shadows the status field of the same name,
     * which keeps its initial value here. Parser setup and SAX errors propagate to the caller, and
     * no object is returned when they do.
     */
    public ImageScanParser(Context context, String response)
            throws IOException, ParserConfigurationException, SAXException {

        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        SAXParser parser = parserFactory.newSAXParser();
        // String.getBytes with no argument encodes with the platform default charset, and the
        // parser then decodes those bytes according to the XML declaration.
        InputStream is = new ByteArrayInputStream(response.getBytes());
        // parse is synchronous, so every result field is complete when the constructor returns.
        parser.parse(is, new XmlParser());
    }
    /**
     * A non-static inner class, so its callbacks read and write the enclosing parser's fields
     * directly.
     */
    public class XmlParser extends DefaultHandler {

        /**
         * Text buffer for the element being read; it stays null until the first start tag.
         */
        private StringBuilder tempValue = null;

        // External entities are never loaded; they resolve to empty content.
        @Override
        public InputSource resolveEntity(String publicId, String systemId)
                throws IOException, SAXException {
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {

            // The buffer is renewed at every start tag, so at an end tag it holds only the text
            // after the last opened child. That is correct for leaf elements, but text a container
            // holds before its children is lost.
            tempValue = new StringBuilder();
            // Seeing a bottle element marks the parse as successful for getUrl, whether or not its
            // fields turn out to be filled.
            if (qName.equals("bottle")) {
                mBottle = new Bottle();
                mTagMatcher = "bottle";
                response = "found";
            } else if(qName.equals("other_vintage")) {
                mVintage = new Vintage();
                mTagMatcher = "vintage";
            } else if(qName.equals("source")) {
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
        public void characters(char[] ch, int start, int length)
                throws SAXException {

            // SAX may deliver one element's text in several chunks, so each chunk is appended
            // rather than assigned.
            if (tempValue != null) {
                for (int i = start; i < start + length; i++)
                    tempValue.append(ch[i]);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            
            // Leaf tags are checked before the container end tags below. Tags with no routing
            // check, such as cork_id, always write to mBottle, so they need a bottle start tag
            // earlier in the document, or mBottle is still null.
            if(qName.equals("cork_id")){
                mBottle.setCork_id(tempValue.toString());
            } else if(qName.equals("cork_uuid")){
                mBottle.setCork_uuid(tempValue.toString());
            } else if(qName.equals("description")){
                mBottle.setDescription(tempValue.toString());
            } else if(qName.equals("public_note")){
                mBottle.setPublic_note(tempValue.toString());
            } else if(qName.equals("location")){
                mBottle.setLocation(tempValue.toString());
            } else if(qName.equals("cork_rating")){
                mBottle.setCork_rating(tempValue.toString());
            } else if(qName.equals("cork_want")){
                mBottle.setCork_want(tempValue.toString());
            } else if(qName.equals("cork_own")){
                mBottle.setCork_own(tempValue.toString());
            } else if(qName.equals("cork_drank")){
                mBottle.setCork_drank(tempValue.toString());
            } else if(qName.equals("cork_ordered")){
                mBottle.setCork_ordered(tempValue.toString());
            } else if(qName.equals("cork_year")){
                mBottle.setCork_year(tempValue.toString());
            } else if(qName.equals("cork_price")){
                mBottle.setCork_price(tempValue.toString());
            } else if(qName.equals("cork_poi")){
                mBottle.setCork_poi(tempValue.toString());
            } else if(qName.equals("cork_bottle_count")){
                mBottle.setCork_bottle_count(tempValue.toString());
            } else if(qName.equals("cork_created_at")){
                mBottle.setCork_created_at(tempValue.toString());
            } else if(qName.equals("bottle_id")){
                // Tags that appear in more than one container are routed by mTagMatcher. Under any
                // other open container the value is dropped.
                if(mTagMatcher.equals("vintage")) {
                    mVintage.setBottleId(tempValue.toString());
                } else if(mTagMatcher.equals("bottle")) {
                    mBottle.setBottle_id(tempValue.toString());
                }
            } else if(qName.equals("bottle_url")){
                if(mTagMatcher.equals("vintage")) {
                    mVintage.setBottleUrl(tempValue.toString());
                } else if(mTagMatcher.equals("bottle")) {
                    mBottle.setBottle_url(tempValue.toString());
                }
            } else if(qName.equals("wine_id")){
                mBottle.setWine_id(tempValue.toString());
            } else if(qName.equals("name")){
                // For example, in bottle > name "A" > sources > source > name "B", the first name
                // is read while mTagMatcher is "bottle" and becomes the bottle name. The second is
                // read after source started, so it becomes the source name.
                if(mTagMatcher.equals("bottle")) {
                    mBottle.setName(tempValue.toString());
                } else if(mTagMatcher.equals("source")) {
                    mSource.setName(tempValue.toString());
                }
            } else if(qName.equals("wine_name")){
                mBottle.setWine_name(tempValue.toString());
            } else if(qName.equals("minprice")){
                mBottle.setMinprice(tempValue.toString());
            } else if(qName.equals("maxprice")){
                mBottle.setMaxprice(tempValue.toString());
            } else if(qName.equals("price")){
                mBottle.setPrice(tempValue.toString());
            } else if(qName.equals("rating")){
                // Unlike the other shared tags, any context except a user review falls through to
                // the bottle, so a rating inside a vintage or review overwrites the bottle's
                // rating.
                if(mTagMatcher.equals("userreview")) {
                    mUserReview.setRating(tempValue.toString());
                } else {
                    mBottle.setRating(tempValue.toString());
                }
            } else if(qName.equals("year")){
                if(mTagMatcher.equals("vintage")) {
                    mVintage.setYear(tempValue.toString());
                } else if(mTagMatcher.equals("bottle")) {
                    mBottle.setYear(tempValue.toString());
                }
            } else if(qName.equals("region_path")){
                mBottle.setRegion_path(tempValue.toString());
            } else if(qName.equals("region")){
                mBottle.setRegion(tempValue.toString());
            } else if(qName.equals("grape")){
                mBottle.setGrape(tempValue.toString());
            } else if(qName.equals("style")){
                mBottle.setStyle(tempValue.toString());
            } else if(qName.equals("winery_name")){
                mBottle.setWinery_name(tempValue.toString());
            } else if(qName.equals("drink_by")){
                mBottle.setDrink_by(tempValue.toString());
            } else if(qName.equals("retail_price")){
                if(mTagMatcher.equals("vintage")) {
                    mVintage.setRetailPrice(tempValue.toString());
                } else if(mTagMatcher.equals("bottle")) {
                    mBottle.setRetail_price(tempValue.toString());
                }
            } else if(qName.equals("average_retail_price")){
                if(mTagMatcher.equals("vintage")) {
                    mVintage.setAvgRetailPrice(tempValue.toString());
                } else if(mTagMatcher.equals("bottle")) {
                    mBottle.setAverage_retail_price(tempValue.toString());
                }
            } else if(qName.equals("ixverix_retail_price")){
                if(mTagMatcher.equals("vintage")) {
                    mVintage.setIxverixRetailPrice(tempValue.toString());
                } else if(mTagMatcher.equals("bottle")) {
                    mBottle.setIxverix_retail_price(tempValue.toString());
                }
            } else if(qName.equals("for_sale")){
                if(mTagMatcher.equals("vintage")) {
                    mVintage.setForSale(tempValue.toString());
                } else if(mTagMatcher.equals("bottle")) {
                    mBottle.setFor_sale(tempValue.toString());
                }
            } else if(qName.equals("average_expert_rating")){
                mBottle.setAverage_expert_rating(tempValue.toString());
            } else if(qName.equals("average_user_ratings")){
                mBottle.setAverage_user_ratings(tempValue.toString());
            } else if(qName.equals("user_rating_count")){
                mBottle.setUser_rating_count(tempValue.toString());
            } else if(qName.equals("cellar_location")){
                mBottle.setCellar_location(tempValue.toString());
            } else if(qName.equals("secondary_varietals")){
                mBottle.setSecondary_varietals(tempValue.toString());
            } else if(qName.equals("alcohol_content")){
                mBottle.setAlcohol_content(tempValue.toString());
            } else if(qName.equals("curation_state")){
                mBottle.setCuration_state(tempValue.toString());
            } else if(qName.equals("bottle_description")){
                mBottle.setBottle_description(tempValue.toString());
            } else if(qName.equals("winery_url")){
                mBottle.setWinery_url(tempValue.toString());
            } else if(qName.equals("bottle_label")){
                mBottle.setBottle_label(tempValue.toString());
            } else if(qName.equals("label")){
                mBottle.setLabel(tempValue.toString());
            } else if(qName.equals("label_thumb")){
                mBottle.setLabel_thumb(tempValue.toString());
            } else if(qName.equals("url")){
                // Only source and review carry a url; under bottle or vintage it is ignored.
                if(mTagMatcher.equals("source")) {
                    mSource.setUrl(tempValue.toString());
                } else if(mTagMatcher.equals("review")) {
                    mReviewBean.setUrl(tempValue.toString());
                }
            } else if(qName.equals("user_name")){
                if(mTagMatcher.equals("userreview")) {
                    mUserReview.setUserName(tempValue.toString());
                }
            } else if(qName.equals("text")){
                // The two checks cannot both be true, so text goes to at most one object.
                if(mTagMatcher.equals("userreview")) {
                    mUserReview.setText(tempValue.toString());
                }
                if(mTagMatcher.equals("review")) {
                    mReviewBean.setText(tempValue.toString());
                }
            } else if(qName.equals("rating")){
                if(mTagMatcher.equals("userreview")) {
                    mUserReview.setRating(tempValue.toString());
                }
            } else if(qName.equals("userpicture")){
                if(mTagMatcher.equals("userreview")) {
                    mUserReview.setUserPicture(tempValue.toString());
                }
            } else if(qName.equals("timestamp")){
                if(mTagMatcher.equals("userreview")) {
                    mUserReview.setTimestamp(tempValue.toString());
                }
            } else if(qName.equals("publisher")){
                // These review fields have no routing check and need a review start tag earlier in
                // the document, since mReviewBean is null until one is seen.
                mReviewBean.setPublisher(tempValue.toString());
            } else if(qName.equals("review_category")){
                mReviewBean.setReview_category(tempValue.toString());
            } else if(qName.equals("review_source")){
                mReviewBean.setReview_source(tempValue.toString());
            } 
            
            else if(qName.equals("bottle")){
                // Singular container end tags file the finished object; it is the same instance
                // later nested tags wrote into.
                mBottleList.add(mBottle);
            } else if(qName.equals("other_vintage")) {
                mVintageList.add(mVintage);
            } else if(qName.equals("source")) {
                mSourceList.add(mSource);
            } else if(qName.equals("user_review")) {
                mUserReviewList.add(mUserReview);
            }  else if(qName.equals("review")) {
                mReviewList.add(mReviewBean);
            }   else if(qName.equals("other_vintages")) {
                // Plural wrapper end tags attach the shared list to the bottle currently being
                // filled. Because the lists are never reset, a second bottle would receive the
                // same list instances, including the first bottle's entries.
                mBottle.setVintageList(mVintageList);
            } else if(qName.equals("sources")) {
                mBottle.setSources(mSourceList);
            }   else if(qName.equals("user_reviews")) {
                mBottle.setUserReviewList(mUserReviewList);
            }   else if(qName.equals("reviews")) {
                mBottle.setReviewBeanList(mReviewList);
            }
        }
    }
    
    /**
     * Returns the status string, "found" or "noResult", not the url field.
     */
    public String getUrl() {
        return response;
    }
    
    /**
     * Copies the parsed bottles into a new list and returns the first, which is the first bottle
     * whose end tag was reached.
     */
    public Bottle getBottle() {
        List<Bottle> mFinalList = new ArrayList<Bottle>();
        for (Bottle data : mBottleList) {
            mFinalList.add(data);
        }
        // When no bottle ended, both branches of the inner choice build an empty Bottle, so
        // callers always get a non-null object and must check getUrl to tell a real result from an
        // empty one.
        return mFinalList != null && mFinalList.size() != 0 ? mFinalList.get(0) : 
            getUrl().equalsIgnoreCase("noResult") ? new Bottle() : new Bottle();
    }
}
