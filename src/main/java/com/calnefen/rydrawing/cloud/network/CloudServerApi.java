/*
 * Declares the cloud storage endpoints as Retrofit methods used by CloudConnectClient. Paths start
 * with a slash, so Retrofit resolves them against the host of the base URL and drops any path the
 * base URL carries. Typed replies are proto messages decoded by the client's converter. Methods
 * returning Response<ResponseBody> instead deliver raw bytes and the status for every HTTP reply,
 * which leaves error handling to the caller.
 */
package com.calnefen.rydrawing.cloud.network;

import com.calnefen.rydrawing.cloud.proto.CategoryProto;
import com.calnefen.rydrawing.cloud.proto.NoteProto;
import com.calnefen.rydrawing.cloud.proto.SimpleRespProto;

import io.reactivex.Observable;
import io.reactivex.Flowable;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CloudServerApi {

    /**
     * Protobuf bodies declare their content type explicitly; each POST here that carries a proto
     * body uses the same pair of headers.
     */
    @Headers({"content-type:application/x-protobuf", "charset:UTF-8"})
    @POST("/storage/note/draw/create")
    Observable<SimpleRespProto.SimpleResp> addNote(@Body NoteProto.Note note);

    @Headers({"content-type:application/x-protobuf", "charset:UTF-8"})
    @POST("/storage/note/draw")
    Observable<NoteProto.NoteResp> updateNote(@Body NoteProto.Note note);

    /**
     * Both values go in the query string of the same path that updateNote posts to.
     */
    @GET("/storage/note/draw")
    Observable<NoteProto.NoteResp> pullNote(
            @Query("serverOprNo") int serverOprNo,
            @Query("noteId") String noteId);

    @GET("/storage/cate/default")
    Observable<CategoryProto.CategoryResp> getDefaultCategory();

    @GET("/storage/cate/note/ids")
    Observable<SimpleRespProto.ClusterResp> getCloudUpdateData(@Query("globalSyncDate") String globalSyncDate);

    /**
     * All three values go in the query string, and this POST has no body.
     */
    @POST("/storage/note/copy")
    Observable<SimpleRespProto.SimpleClusterResp> copyNote(
            @Query("sign") String sign,
            @Query("noteId") String noteId,
            @Query("sharedOprNo") int sharedOprNo);

    @Headers({"content-type:application/x-protobuf", "charset:UTF-8"})
    @POST("/storage/category/create")
    Observable<CategoryProto.CategoryResp> addCategory(@Body CategoryProto.Category category);

    @Headers({"content-type:application/x-protobuf", "charset:UTF-8"})
    @POST("/storage/category")
    Observable<CategoryProto.CategoryResp> updateCategory(@Body CategoryProto.Category category);

    /**
     * pullCategory and getSts return Flowable rather than Observable, so callers chain different operator names
     * on them.
     */
    @GET("/storage/category/{cateId}")
    Flowable<CategoryProto.CategoryResp> pullCategory(@Path("cateId") String cateId);

    /**
     * Raw reply, so CloudConnectClient reads the body text itself and sees non-2xx statuses as
     * ordinary responses.
     */
    @GET("/storage/space")
    Observable<Response<ResponseBody>> getCloudCapacity();

    /**
     * Raw reply, as with getCloudCapacity; the caller parses the body.
     */
    @GET("/storage/ros/sts")
    Flowable<Response<ResponseBody>> getSts();

    /**
     * The thumbnail comes back unparsed in the ResponseBody; sign is sent as a query parameter
     * alongside the noteId path segment.
     */
    @GET("/storage/share/note/thumbnail/{noteId}")
    Observable<Response<ResponseBody>> getShareNoteThumbnail(@Path("noteId") String noteId, @Query("sign") String sign);
}
