/*
 * Holds one add-on's title, author, version, link, description and size, and turns them into JSON
 * through Gson, which uses the field names as keys.
 */
package com.teltavex.configurator;

import com.google.gson.Gson;

public class AddonInfo {

    String title;
    String author;
    String version;
    String url;
    String description;
    int size;

    public AddonInfo(String t,String a,String v,String u,String d,int s){

        title = t;
        author = a;
        version = v;
        url = u;
        description = d;
        size = s;
    }

    public String toJson(){

        String json = "";
        Gson gson = new Gson();
        json = gson.toJson(this);
        return json;

    }
}
