package com.calnefen.rydrawing.servlet;

import android.content.Intent;

public class DataBridge extends Intent {
    private static final String KEY_REQ_CODE = "req_code";
    private static final String KEY_REQ_RESULT_CODE = "req_result_code";
    public static final String INT_ARG_1 = "int_arg_1";
    public static final String INT_ARG_2 = "int_arg_2";
    public static final String INT_ARG_3 = "int_arg_3";
    public static final String STR_ARG_1 = "str_arg_1";
    public static final String STR_ARG_2 = "str_arg_2";
    public static final String STR_ARG_3 = "str_arg_3";
    public static final String STR_ARG_4 = "str_arg_4";
    public static final String STR_ARG_5 = "str_arg_5";
    public static final String STR_ARG_6 = "str_arg_6";
    public static final String STR_ARG_7 = "str_arg_7";
    public static final String LONG_ARG_1 = "long_arg_1";
    public static final String LONG_ARG_2 = "long_arg_2";
    public static final String PARCELAB_ARG_1 = "parcelab_arg_1";
    public static final String BYTE_ARG_1 = "byte_arg_1";
    public static final String BOOLEAN_ARG_1 = "boolean_arg_1";
    public static final String TIMEOUT = "timeout";
    public static final int RESULT_CODE_SUCCESS = 10000;
    public static final int RESULT_CODE_FAILED = -10000;
    private static final String KEY_REQ_BUSINESS_RESULT_CODE = "req_buzy_result_code";
    private static final String KEY_STREAM_RESULT = "stream_result";
    private static final String KEY_PLAIN_RESULT = "plain_result";
    private static final String KEY_TOKEN = "k_token";
    private static final String KEY_CALL_CODE = "req_call_code";

    public int getRequestCode() {
        return getIntExtra(KEY_REQ_CODE, -1);
    }

    public void setRequestCode(int code) {
        putExtra(KEY_REQ_CODE, code);
    }

    public int getResultCode() {
        return getIntExtra(KEY_REQ_RESULT_CODE, -1000);
    }

    public void setResultCode(int code) {
        putExtra(KEY_REQ_RESULT_CODE, code);
    }

    public int getBusniessResultCode() {
        return getIntExtra(KEY_REQ_BUSINESS_RESULT_CODE, -1000);
    }

    public void setBusniessResultCode(int code) {
        putExtra(KEY_REQ_BUSINESS_RESULT_CODE, code);
    }

    public byte[] getStreamResult() {
        return getByteArrayExtra(KEY_STREAM_RESULT);
    }

    public void setStreamResult(byte[] resultStream) {
        putExtra(KEY_STREAM_RESULT, resultStream);
    }

    public byte[] getByteArrayResult() {
        return getByteArrayExtra(BYTE_ARG_1);
    }

    public void setByteArrauResult(byte[] resultStream) {
        putExtra(BYTE_ARG_1, resultStream);
    }

    public String getPlainResult() {
        return getStringExtra(KEY_PLAIN_RESULT);
    }

    public void setPlainResult(String resultPlain) {
        putExtra(KEY_PLAIN_RESULT, resultPlain);
    }

    public String getToken() {
        return getStringExtra(KEY_TOKEN);
    }

    public void setToken(String token) {
        putExtra(KEY_TOKEN, token);
    }

    public int getCallbackCode() {
        return getIntExtra(KEY_CALL_CODE, -1);
    }

    public void setCallbackCode(int code) {
        putExtra(KEY_CALL_CODE, code);
    }

}
