package com.mitato.api;

import org.json.JSONObject;

// Runs two requests against a back end (the stand-in: java stubs/EchoServer.java 8080) and prints
// what came back. Argument: the back end's base URL, such as http://127.0.0.1:8080
public final class Example {
    public static void main(String[] args) throws Exception {
        MitatoAPI.init(args[0], 5000, JSONObject.class);

        final MitatoAPI.Request search = new MitatoAPI.Request("items");
        search.addParam("q", "red shoes");

        final MitatoAPI.Request create = new MitatoAPI.Request("POST", "items");
        create.setBody(new JSONObject().put("name", "red shoes"), true);

        for (MitatoAPI.Request request : new MitatoAPI.Request[] {search, create}) {
            final Object result = MitatoAPI.onRequest(request);

            if (result instanceof MitatoAPI.Response)
                System.out.println(((MitatoAPI.Response) result).getCode() + " " + ((MitatoAPI.Response) result).getData());
            else
                System.out.println("Failed: " + result);
        }
    }
}
