package com.calnefen.rydrawing.cloud.network;

import com.calnefen.rydrawing.cloud.proto.CategoryProto;
import com.calnefen.rydrawing.cloud.proto.NoteProto;
import com.calnefen.rydrawing.cloud.proto.SimpleRespProto;

import d.a.b0;
import d.a.l;

import g.f0;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit endpoints for cloud notes and categories. Protobuf bodies are marked with an explicit
 * content-type header.
 */
public interface CloudServerApi {

    @Headers({"content-type:application/x-protobuf", "charset:UTF-8"})
    @POST("/storage/note/draw/create")
    b0<SimpleRespProto.SimpleResp> addNote(@Body NoteProto.Note note);

    @Headers({"content-type:application/x-protobuf", "charset:UTF-8"})
    @POST("/storage/note/draw")
    b0<NoteProto.NoteResp> updateNote(@Body NoteProto.Note note);

    @GET("/storage/note/draw")
    b0<NoteProto.NoteResp> pullNote(
            @Query("serverOprNo") int serverOprNo,
            @Query("noteId") String noteId);

    @GET("/storage/cate/default")
    b0<CategoryProto.CategoryResp> getDefaultCategory();

    @GET("/storage/cate/note/ids")
    b0<SimpleRespProto.ClusterResp> getCloudUpdateData(@Query("globalSyncDate") String globalSyncDate);

    /**
     * sign, noteId and sharedOprNo are sent as query parameters on a POST with no body.
     */
    @POST("/storage/note/copy")
    b0<SimpleRespProto.SimpleClusterResp> copyNote(
            @Query("sign") String sign,
            @Query("noteId") String noteId,
            @Query("sharedOprNo") int sharedOprNo);

    @Headers({"content-type:application/x-protobuf", "charset:UTF-8"})
    @POST("/storage/category/create")
    b0<CategoryProto.CategoryResp> addCategory(@Body CategoryProto.Category category);

    @Headers({"content-type:application/x-protobuf", "charset:UTF-8"})
    @POST("/storage/category")
    b0<CategoryProto.CategoryResp> updateCategory(@Body CategoryProto.Category category);

    /**
     * pullCategory and getSts return l rather than b0, so callers chain different operator names
     * on them.
     */
    @GET("/storage/category/{cateId}")
    l<CategoryProto.CategoryResp> pullCategory(@Path("cateId") String cateId);

    /**
     * Declared with Response so the caller gets the status code and reads the body itself, even
     * for non-2xx replies.
     */
    @GET("/storage/space")
    b0<Response<f0>> getCloudCapacity();

    @GET("/storage/ros/sts")
    l<Response<f0>> getSts();

    @GET("/storage/share/note/thumbnail/{noteId}")
    b0<Response<f0>> getShareNoteThumbnail(@Path("noteId") String noteId, @Query("sign") String sign);
}
