/*
 * Base for presenters that holds a view of type T, the application context, and the two API
 * services that context supplies, plus string lookup and XML serialization for subclasses.
 */
package com.ixverix.presenter;

import android.content.Context;

import com.ixverix.services.ApiService;
import com.ixverix.utilities.AppDelegate;

import java.io.StringWriter;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public abstract class BasePresenter<T> {

    Context context;
    T view;
    protected ApiService service;
    ApiService xmlService;

    public BasePresenter(Context context, T view) {
        this.view = view;
        if(context != null) {
            // Needs the application object to be an AppDelegate, or the cast throws; with a null
            // context, the context and both services stay null and getString returns null.
            this.context = context.getApplicationContext();
            AppDelegate app = (AppDelegate)this.context;
            this.service = app.getService();
            this.xmlService = app.getXmlService();
        }
    }

    String getString(int id) {
        return context != null ? context.getString(id) : null;
    }
    private static final String XML_SPEC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    String xmlToString(Object object) {
        StringWriter writer = new StringWriter();
        Serializer serializer = new Persister();

        try {
            serializer.write(object, writer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If writing fails, the trace is printed and the UTF-8 header is still returned with
        // whatever partial output the writer holds.
        return XML_SPEC + writer.toString();
    }
}
