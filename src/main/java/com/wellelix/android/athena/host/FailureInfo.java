/*
 * Holds a failure reply: its error text, its target and a mutable list of prompt entries that
 * callers fill through getPrompts(). The constructor and both setters store "" for null and trim
 * other input, so the getters never return null.
 */
package com.wellelix.android.athena.host;

import java.util.ArrayList;
import java.util.List;

public class FailureInfo
{

    public FailureInfo()
    {
        error = "";
        target = "";
        prompts = new ArrayList();
    }

    public String getError()
    {
        return error;
    }

    public void setError(String s)
    {
        if(s != null)
            s = s.trim();
        else
            s = "";
        error = s;
    }

    public String getTarget()
    {
        return target;
    }

    public void setTarget(String s)
    {
        if(s != null)
            s = s.trim();
        else
            s = "";
        target = s;
    }

    public List getPrompts()
    {
        return prompts;
    }

    private String error;
    private String target;
    private List prompts;
}
