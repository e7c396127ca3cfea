/*
 * Declares the backend's HTTP endpoints as a Retrofit interface: a Retrofit instance generates the
 * implementation, and each call becomes one request. Paths have no leading slash, so they resolve
 * against the base URL that instance is built with. Every method is a suspend function returning
 * Response<T>, so a non-2xx status comes back as a value to check with isSuccessful rather than as
 * an exception, while network failures still throw. @Body objects and typed results pass through
 * the converter the instance is configured with.
 */
package ru.dranora.app.net

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
  @POST("api/auth/register") suspend fun register(@Body body: RegisterRequest): Response<GenericResponse>
  /**
   * codeRequest and codeResend take the same CodeRequest body, and codeConfirm also answers with
   * CodeResponse.
   */
  @POST("api/auth/code") suspend fun codeRequest(@Body body: CodeRequest): Response<CodeResponse>
  @POST("api/auth/code/confirm") suspend fun codeConfirm(@Body body: CodeConfirmRequest): Response<CodeResponse>
  @POST("api/auth/code/resend") suspend fun codeResend(@Body body: CodeRequest): Response<CodeResponse>
  @GET("api/me") suspend fun me(): Response<UserDto>
  @POST("api/profile") suspend fun updateProfile(@Body body: ProfileRequest): Response<UserDto>
  @POST("api/auth/logout") suspend fun logout(): Response<GenericResponse>
  @POST("api/invite") suspend fun invite(@Body body: InviteRequest): Response<InviteResponse>
  // «Моя ссылка-приглашение».
  @GET("api/me/link") suspend fun myLink(): Response<InviteResponseDto>
  // Инвайт-ссылки.
  @POST("api/conversations/{id}/invites") suspend fun createInvite(@Path("id") id: Long, @Body body: CreateInviteRequest): Response<InviteResponseDto>
  /**
   * The invite code is URL-encoded into the path, so a slash or space in it is escaped instead of
   * changing the route.
   */
  @POST("api/invites/{code}/join") suspend fun joinByInvite(@Path("code") code: String): Response<JoinInviteResponse>
  @GET("api/avatars") suspend fun avatarSet(): Response<AvatarsResponse>
  @Multipart @POST("api/profile/avatar") suspend fun uploadAvatar(@Part file: MultipartBody.Part): Response<AvatarSaveResponse>
  @DELETE("api/profile/avatar") suspend fun clearAvatar(): Response<AvatarSaveResponse>
  @GET("api/connections") suspend fun connections(): Response<ConnectionsResponse>
  @POST("api/groups") suspend fun createGroup(@Body body: CreateGroupRequest): Response<CreateGroupResponse>
  @GET("api/conversations") suspend fun conversations(): Response<ConversationsResponse>
  @GET("api/messages/{id}") suspend fun message(@Path("id") id: Long): Response<MessageDto>
  @POST("api/conversations/{id}/read") suspend fun markRead(@Path("id") id: Long): Response<GenericResponse>
  /**
   * A null before leaves the parameter out of the URL entirely, and a value such as 120 is sent as
   * ?before=120; sectionMessages pages the same way.
   */
  @GET("api/conversations/{id}/messages")
  suspend fun messages(@Path("id") id: Long, @Query("before") before: Long? = null): Response<MessagesResponse>
  @POST("api/conversations") suspend fun createConversation(@Body body: CreateConvRequest): Response<CreateConvResponse>
  @POST("api/conversations/{id}/messages") suspend fun sendMessage(@Path("id") id: Long, @Body body: SendMessageRequest): Response<SendMessageResponse>
  @Multipart @POST("api/upload") suspend fun upload(@Part file: MultipartBody.Part): Response<UploadResponse>
  @GET("api/users/{id}") suspend fun userCard(@Path("id") id: Long): Response<UserCardResponse>
  @POST("api/contacts/match") suspend fun contactsMatch(@Body body: ContactsRequest): Response<ContactsMatchResponse>
  /**
   * Retrofit URL-encodes q, so the caller passes the text unescaped.
   */
  @GET("api/users/search") suspend fun search(@Query("q") q: String): Response<UsersResponse>
  @POST("api/push/register") suspend fun pushRegister(@Body body: TokenRequest): Response<GenericResponse>
  @POST("api/push/unregister") suspend fun pushUnregister(@Body body: TokenRequest): Response<GenericResponse>
  /**
   * The target URL travels as a query value; Retrofit escapes & and = inside it so they do not
   * split into extra parameters.
   */
  @GET("api/og") suspend fun ogPreview(@Query("url") url: String): Response<OgResponse>
  @GET("api/conversations/{id}/search") suspend fun searchMessages(@Path("id") id: Long, @Query("q") q: String): Response<MessagesResponse>
  @GET("api/sections/{id}/search") suspend fun searchSection(@Path("id") id: Long, @Query("q") q: String): Response<MessagesResponse>
  /**
   * Conversations have two removal routes: deleteConversation posts to /delete, while deleteGroup
   * sends DELETE to the conversation itself and returns DeleteGroupResponse.
   */
  @POST("api/conversations/{id}/delete") suspend fun deleteConversation(@Path("id") id: Long): Response<GenericResponse>
  @DELETE("api/conversations/{id}") suspend fun deleteGroup(@Path("id") id: Long): Response<DeleteGroupResponse>
  @GET("api/conversations/{id}/members") suspend fun members(@Path("id") id: Long): Response<MembersResponse>
  /**
   * addMember sends the user id in a JSON body as user_id, while removeMember puts it in the path
   * instead.
   */
  @POST("api/conversations/{id}/members") suspend fun addMember(@Path("id") id: Long, @Body body: AddMemberRequest): Response<AddMemberResponse>
  @DELETE("api/conversations/{id}/members/{userId}") suspend fun removeMember(@Path("id") id: Long, @Path("userId") userId: Long): Response<RemoveMemberResponse>
  @GET("api/conversations/{id}/sections") suspend fun sections(@Path("id") id: Long): Response<SectionsResponse>
  /**
   * createSection (POST) and updateSection (PATCH) share SectionRequest as their body.
   */
  @POST("api/conversations/{id}/sections") suspend fun createSection(@Path("id") id: Long, @Body body: SectionRequest): Response<SectionResponse>
  @GET("api/sections/icons") suspend fun sectionIcons(): Response<IconsResponse>
  @PATCH("api/sections/{id}") suspend fun updateSection(@Path("id") id: Long, @Body body: SectionRequest): Response<SectionResponse>
  @DELETE("api/sections/{id}") suspend fun deleteSection(@Path("id") id: Long): Response<GenericResponse>
  @POST("api/sections/{id}/read") suspend fun readSection(@Path("id") id: Long): Response<GenericResponse>
  @GET("api/sections/{id}") suspend fun section(@Path("id") id: Long): Response<SectionResponse>
  @GET("api/sections/{id}/messages")
  suspend fun sectionMessages(@Path("id") id: Long, @Query("before") before: Long? = null): Response<MessagesResponse>
  /**
   * ResponseBody skips the converter, so the caller reads the body itself and must consume or
   * close it; it can be read only once.
   */
  @GET("api/turn") suspend fun turn(): Response<ResponseBody>   // сырое тело ответа
  /**
   * mute and unmute both answer with MuteResponse; unmute sends no body.
   */
  @POST("api/conversations/{id}/mute") suspend fun mute(@Path("id") id: Long, @Body body: MuteRequest): Response<MuteResponse>
  @DELETE("api/conversations/{id}/mute") suspend fun unmute(@Path("id") id: Long): Response<MuteResponse>
  @GET("api/calls/{id}/offer") suspend fun callOffer(@Path("id") id: Long): Response<CallOfferResponse>
  @GET("api/calls/{id}/status") suspend fun callStatus(@Path("id") id: Long): Response<CallStatusResponse>
  @POST("api/app/crash") suspend fun reportCrash(@Body body: CrashReport): Response<GenericResponse>
  @GET("api/app/version") suspend fun appVersion(): Response<AppVersionResponse>
}
