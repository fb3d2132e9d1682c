package com.onwing.color.platform.message;

/**
 * Stand-in for the messaging platform's response message: result data, response info and the raw
 * response.
 */
public class SHResMsgM {

    private String result;
    private SHRespinfo respinfo;
    private String response;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public SHRespinfo getRespinfo() {
        return respinfo;
    }

    public void setRespinfo(SHRespinfo respinfo) {
        this.respinfo = respinfo;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
