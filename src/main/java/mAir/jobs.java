/*
 * Mutable record grouping a state, URL, filename, type code and HTTP connection.
 */
package mAir;

import javax.microedition.io.HttpConnection;

public  class jobs
{
    public int state;
    public  String url;
    public  String filename;
    public int typer;
    public HttpConnection webRequest;
}
