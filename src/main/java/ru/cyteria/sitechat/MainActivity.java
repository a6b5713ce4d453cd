/*
 * Runs an operator console for website chat in a single activity that builds every screen in code:
 * connection settings, the conversation inbox, one chat thread, automation settings and analytics.
 * Network calls go through one background executor, and results come back to the main thread
 * through ui(), which checks that the client, screen and selected conversation are still the same
 * before touching views. Shared fields hold the current screen and its views, the loaded
 * conversations and messages, and per-conversation drafts and pending sends. The drafts are
 * written to an encrypted store so that text survives restarts. A four-second poll refreshes
 * whichever list is on screen while the activity is resumed, and guard flags keep requests from
 * overlapping.
 */
package ru.cyteria.sitechat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is owned by the main thread; background lambdas only read captured locals and hand
 * results back through ui().
 */
public final class MainActivity extends Activity {
 /**
  * Only pre-fills the server address field when neither a live client nor a saved base_url
  * preference exists.
  */
 private static final String DEFAULT_API = "https://chat-gateway.example";
 /**
  * Palette shared by every view builder; GREEN marks primary actions and selected items, RED marks
  * errors.
  */
 private static final int BG = Color.rgb(9,13,11), PANEL = Color.rgb(18,27,22), PANEL2 = Color.rgb(26,41,31), GREEN = Color.rgb(213,252,42), WHITE = Color.rgb(244,248,243), MUTED = Color.rgb(156,177,162), RED = Color.rgb(255,148,135);

 /**
  * Posts delayed work such as the poll, the debounced draft save and every ui() callback onto the
  * main thread.
  */
 private final Handler handler = new Handler(Looper.getMainLooper());
 /**
  * One worker thread, so requests run one after another in submission order, even when several
  * features queue work at once.
  */
 private final ExecutorService io = Executors.newSingleThreadExecutor();
 /**
  * Conversations from the last inbox response, kept in server order; renderInbox filters this list
  * but never reorders it.
  */
 private final ArrayList<JSONObject> chats = new ArrayList<>();
 /**
  * Messages of the open conversation, kept unique by seq and sorted by seq after every merge.
  */
 private final ArrayList<JSONObject> messages = new ArrayList<>();
 /**
  * All three maps are keyed by conversation id: drafts holds composer text, pendingTexts the text
  * of an unconfirmed send, and pendingIds the clientMessageId reused when that same text is sent
  * again.
  */
 private final HashMap<String,String> drafts = new HashMap<>(), pendingTexts = new HashMap<>(), pendingIds = new HashMap<>();
 /**
  * hostFilter and inboxSearch narrow the inbox by site host and free text, and an empty string
  * means no filter; queueFilter holds one of STAGES or is empty.
  */
 private SharedPreferences preferences; private SecretStore secrets, draftStore; private ApiClient api; private String hostFilter = "", inboxSearch = "", queueFilter = "";
 /**
  * clearScreen nulls the view references between screens, so async callbacks that find them null
  * skip their work. screen is one of settings, inbox, chat, operator_tools or analytics.
  * screenTicket changes on every screen build. cursor is the message seq to fetch after. busy and
  * sending keep inbox and message loads from overlapping a send.
  */
 private LinearLayout root, body, list, thread; private ScrollView scroll; private TextView connection, queueMeta, conversationMeta, notificationStatus; private Button sendButton, stageButton, hostButton, queueFilterButton; private Button[] inboxOptions; private int inboxMode = 0, screenTicket = 0; private EditText composer; private String screen = "settings", selectedId = "", filter = "open", pendingConversationId = ""; private long cursor = 0, lastReadSeq = 0; private JSONObject selected; private boolean busy = false, sending = false, resumed = false, destroyed = false, updatingDetails = false, loadingTemplates = false, connecting = false; private int connectionGeneration = 0;
 /**
  * Parallel arrays: index i of STAGES matches index i of STAGE_LABELS, and OUTCOMES matches
  * OUTCOME_LABELS. The empty outcome means none chosen, and the last stage, closed, is reached
  * only through the conversation status.
  */
 private static final String[] STAGES={"new","in_progress","waiting","closed"}, STAGE_LABELS={"Новый","В работе","Ждём клиента","Закрыт"}, OUTCOMES={"","booked","sold","no_show"}, OUTCOME_LABELS={"Не указан","Записался","Купил","Не дошёл"};
 /**
  * Kept as one Runnable instance so the composer watcher can remove and re-post it, which turns
  * bursts of typing into one write 600 ms after the last keystroke.
  */
 private final Runnable saveState = () -> persistDrafts();
 /**
  * Skips network work while a load or send is in flight but always reschedules itself. A pending
  * notification takes priority over refreshing the inbox or chat, and no other screen polls. The
  * loop stops once resumed is false or the activity is destroyed.
  */
 private final Runnable poll = new Runnable(){ public void run(){ if(!resumed||destroyed) return; refreshNotificationStatus(); if(api!=null&&!busy&&!sending) { if(!pendingConversationId.isEmpty()) openPendingNotification(); else if(screen.equals("inbox")) loadInbox(false); else if(screen.equals("chat")) loadMessages(false); } handler.postDelayed(this,4000); }};

 /**
  * Drafts are restored before any screen is built so showChat can fill the composer. On API 30+
  * the layout draws edge to edge and pads itself by the system bar and keyboard insets, which
  * keeps the composer above the keyboard. Unreadable stored credentials leave api null and lead to
  * the settings screen. The notification intent is read first, so a tapped notification opens its
  * chat instead of the inbox.
  */
 @Override public void onCreate(Bundle state){ super.onCreate(state); preferences=getSharedPreferences("flex_settings",MODE_PRIVATE); secrets=new SecretStore(this); draftStore=new SecretStore(this,"drafts"); restoreDrafts(); root=column(); root.setBackgroundColor(BG); setContentView(root); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){ getWindow().setDecorFitsSystemWindows(false); root.setOnApplyWindowInsetsListener((v,i)->{ Insets b=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.ime()); v.setPadding(b.left,b.top,b.right,b.bottom); return i; }); } if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> back()); try { String stored=secrets.read(); if(!stored.isEmpty()){ JSONObject v=new JSONObject(stored); api=new ApiClient(v.getString("baseUrl"),v.getString("key")); } } catch(Exception ignored){} readNotificationIntent(getIntent()); if(api==null) showSettings(); else { showInbox(); if(pendingConversationId.isEmpty()) loadInbox(true); else openPendingNotification(); } }
 /**
  * Tells PushManager which conversation is visible so it can treat that chat differently, then
  * restarts the poll after 700 ms. The poll is removed first so repeated resumes never leave two
  * poll chains running.
  */
 @Override public void onResume(){ super.onResume(); resumed=true; PushManager.onForeground(screen.equals("chat")?selectedId:""); requestNotificationPermissionOnce(); PushManager.sync(this); refreshNotificationStatus(); handler.removeCallbacks(poll); handler.postDelayed(poll,700); }
 /**
  * Saves and persists the current draft synchronously, because the 600 ms debounced save might not
  * run before the process is stopped.
  */
 @Override public void onPause(){ resumed=false; PushManager.onBackground(); handler.removeCallbacks(poll); saveDraft(); persistDrafts(); super.onPause(); }
 /**
  * setIntent makes getIntent return the newest notification, and the conversation id is opened at
  * once instead of waiting for the next poll.
  */
 @Override public void onNewIntent(Intent intent){ super.onNewIntent(intent); setIntent(intent); readNotificationIntent(intent); openPendingNotification(); }
 /**
  * Only for PushManager.PERMISSION_REQUEST: once the permission answer arrives, push registration is synced
  * again and the settings status text is updated.
  */
 @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] results){ super.onRequestPermissionsResult(requestCode,permissions,results); if(requestCode==PushManager.PERMISSION_REQUEST){ PushManager.syncNow(this); refreshNotificationStatus(); } }
 /**
  * Setting destroyed first makes every queued ui() callback a no-op; shutdownNow interrupts the
  * worker and drops queued requests.
  */
 @Override public void onDestroy(){ destroyed=true; handler.removeCallbacksAndMessages(null); io.shutdownNow(); super.onDestroy(); }
 @Override public void onBackPressed(){ back(); }
 /**
  * Back leads from chat to inbox, from the tools screen to settings, and from analytics or
  * connected settings to inbox. Settings without a connection, and the inbox itself, finish the
  * activity. Leaving a chat saves its draft and forces an inbox reload so unread counts are fresh.
  */
 private void back(){ if(screen.equals("chat")){ saveDraft(); showInbox(); loadInbox(true); } else if(screen.equals("operator_tools")) showSettings(); else if(screen.equals("analytics") || (screen.equals("settings") && api!=null)) showInbox(); else finish(); }
 /**
  * Safe to call from any screen; it does nothing unless the settings screen currently shows the
  * status label.
  */
 private void refreshNotificationStatus(){ if(notificationStatus!=null) notificationStatus.setText(PushManager.status(this)); }
 /**
  * The preference flag is written before asking, so the system prompt is triggered at most once,
  * and only after a connection exists. The settings button sets the same flag and asks directly.
  */
 private void requestNotificationPermissionOnce(){ if(api==null||preferences.getBoolean("notification_prompted_023",false)) return; preferences.edit().putBoolean("notification_prompted_023",true).apply(); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED) PushManager.requestPermission(this); }
 /**
  * Accepts a conversationId extra only after PushManager.validateIntent passes and only when
  * UUID.fromString parses it and prints it back identically apart from case. The extra is then
  * removed, so a recreated activity does not open the same chat again.
  */
 private void readNotificationIntent(Intent intent){ if(intent==null||!PushManager.validateIntent(this,intent)) return; String value=intent.getStringExtra(PushManager.EXTRA_CONVERSATION_ID); if(value!=null) try { String normalized=UUID.fromString(value).toString(); if(normalized.equalsIgnoreCase(value)) pendingConversationId=value; } catch(IllegalArgumentException ignored){} intent.removeExtra(PushManager.EXTRA_CONVERSATION_ID); }
 /**
  * Fetches the conversation with after=0 and opens it only if the returned id matches the request,
  * the client is unchanged and the same id is still pending. On failure the pending id is dropped
  * with a toast, so the poll does not retry forever. The messages fetched here are not used,
  * because openChat loads them again from cursor 0.
  */
 private void openPendingNotification(){ if(api==null||busy||sending||pendingConversationId.isEmpty()) return; String conversationId=pendingConversationId; ApiClient client=api; busy=true; status("Открываем диалог…",false); io.execute(()->{ try { JSONObject value=client.get("/v1/operator/messages?conversationId="+ApiClient.query(conversationId)+"&after=0"); JSONObject chat=value.getJSONObject("conversation"); if(!conversationId.equals(chat.optString("id"))) throw new Exception("Не удалось открыть диалог"); ui(()->{ busy=false; if(api!=client||!conversationId.equals(pendingConversationId)) return; pendingConversationId=""; saveDraft(); openChat(chat); }); } catch(Exception e){ ui(()->{ busy=false; if(api==client&&conversationId.equals(pendingConversationId)) { pendingConversationId=""; toast(safeMessage(e)); } }); } }); }

 /**
  * Layout helpers: row() also centres its children vertically, while column() keeps default
  * gravity.
  */
 private LinearLayout column(){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; } private LinearLayout row(){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
 /**
  * Converts dp to pixels with rounding; at density 2.625, dp(16) is 16*2.625+0.5 = 42.5, which
  * truncates to 42 px. background() gives a rounded fill with its radius in dp.
  */
 private int dp(float v){ return (int)(v*getResources().getDisplayMetrics().density+.5f); } private GradientDrawable background(int color,int radius){ GradientDrawable g=new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(radius)); return g; }
 /**
  * Font padding is turned off so the dp gaps between text views match the spacing the layout code
  * asks for.
  */
 private TextView text(String s,float sp,int color,boolean bold){ TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); t.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL)); t.setIncludeFontPadding(false); return t; }
 /**
  * Primary buttons get dark text on GREEN and others get white text on PANEL2; both minimum-height
  * setters are called so the 46 dp touch height holds whatever the Button style sets.
  */
 private Button button(String s,boolean primary){ Button b=new Button(this); b.setText(s); b.setAllCaps(false); b.setTextSize(14); b.setTextColor(primary?BG:WHITE); b.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); b.setBackground(background(primary?GREEN:PANEL2,14)); b.setMinHeight(dp(46)); b.setMinimumHeight(dp(46)); b.setPadding(dp(14),dp(10),dp(14),dp(10)); return b; }
 /**
  * gap() adds an empty 1 px wide view of the given dp height as vertical spacing inside a column.
  */
 private LinearLayout.LayoutParams params(int w,int h){ return new LinearLayout.LayoutParams(w,h); } private void gap(LinearLayout l,int h){ l.addView(new View(this),params(1,dp(h))); }

 /**
  * Every screen starts here. Incrementing screenTicket invalidates callbacks captured for the
  * previous screen, and nulling the view fields stops late inbox or message results from drawing
  * into detached views. The foreground conversation is reported to PushManager only while resumed,
  * using the new screen name.
  */
 private void clearScreen(String name){ screen=name; screenTicket++; queueMeta=null; root.removeAllViews(); composer=null; thread=null; list=null; scroll=null; connection=null; notificationStatus=null; if(resumed) PushManager.onForeground(screen.equals("chat")?selectedId:""); body=column(); body.setPadding(dp(16),0,dp(16),dp(12)); root.addView(body,params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); }
 /**
  * The title takes all spare width through weight 1, so the optional action text sits at the right
  * edge with a tall tap area.
  */
 private void header(String title,String action,View.OnClickListener act){ LinearLayout h=row(); h.setPadding(0,dp(13),0,dp(14)); ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.flex_wordmark); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setContentDescription("FLEX"); h.addView(logo,params(dp(101),dp(24))); h.addView(text("  /  "+title,12,MUTED,false),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); if(action!=null){ TextView k=text(action,13,WHITE,false); k.setPadding(dp(8),dp(14),0,dp(14)); k.setOnClickListener(act); h.addView(k,params(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)); } body.addView(h,params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); }
 /**
  * status() writes only when the current screen has a connection label. safeMessage turns unknown
  * host, timeout and TLS failures into fixed Russian texts and otherwise shows the exception
  * message, with a generic text when it is null.
  */
 private void status(String s,boolean error){ if(connection!=null){ connection.setText(s); connection.setTextColor(error?RED:MUTED); } } private String time(long t){ return new SimpleDateFormat("HH:mm",Locale.getDefault()).format(new Date(t)); } private String safeMessage(Exception e){ if(e instanceof UnknownHostException) return "Адрес сервера не найден. Проверьте подключение и URL"; if(e instanceof SocketTimeoutException) return "Сервер не ответил вовремя. Сообщение можно повторить"; if(e instanceof SSLException) return "Не удалось проверить защищённое соединение с сервером"; String s=e.getMessage(); return s==null?"Не удалось связаться с сервером":s; } private void toast(String s){ Toast.makeText(this,s,Toast.LENGTH_LONG).show(); }
 /**
  * Builds a JSONObject from alternating key and value arguments; keys must be Strings at even
  * positions, and any JSON or index failure is rethrown unchecked.
  */
 private static JSONObject object(Object... kv){ JSONObject o=new JSONObject(); try { for(int i=0;i<kv.length;i+=2) o.put((String)kv[i],kv[i+1]); } catch(Exception e){ throw new RuntimeException(e); } return o; }
 /**
  * Every background result passes through here so nothing touches views after onDestroy.
  */
 private void ui(Runnable r){ handler.post(()->{ if(!destroyed) r.run(); }); }
 /**
  * Copies one named sub-object into the map, turning each value into a string with optString; a
  * missing section leaves the map as it was.
  */
 private void restoreMap(JSONObject root,String name,HashMap<String,String> target){ JSONObject object=root.optJSONObject(name); if(object==null) return; for(Iterator<String> keys=object.keys(); keys.hasNext();){ String key=keys.next(); target.put(key,object.optString(key)); } }
 /**
  * Merges the stored drafts, pending texts and pending ids into the in-memory maps; an empty or
  * unreadable store is ignored and the maps stay as they are.
  */
 private void restoreDrafts(){ try { String stored=draftStore.read(); if(!stored.isEmpty()){ JSONObject root=new JSONObject(stored); restoreMap(root,"drafts",drafts); restoreMap(root,"pendingTexts",pendingTexts); restoreMap(root,"pendingIds",pendingIds); } } catch(Exception ignored){} }
 /**
  * Returns false when the store write throws, which send() treats as a reason not to send. Before
  * onCreate sets draftStore, it returns true without saving.
  */
 private boolean persistDrafts(){ if(draftStore==null) return true; try { draftStore.save(object("drafts",new JSONObject(drafts),"pendingTexts",new JSONObject(pendingTexts),"pendingIds",new JSONObject(pendingIds)).toString()); return true; } catch(Exception ignored){ return false; } }
 /**
  * Autofill is turned off on every field; the non-password type is the URI variation, which
  * field() later replaces for other kinds of input.
  */
 private EditText input(String hint,boolean password){ EditText e=new EditText(this); e.setTextSize(16); e.setTextColor(WHITE); e.setHintTextColor(MUTED); e.setHint(hint); e.setSingleLine(true); e.setPadding(dp(16),dp(16),dp(16),dp(16)); e.setBackground(background(PANEL,14)); e.setInputType(password?InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD:InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI); e.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO); return e; }

 /**
  * Connect first builds a candidate ApiClient (a constructor failure is shown at once), then
  * proves it by fetching the conversations list. connectionGeneration drops results of attempts
  * that were superseded or cancelled by deletion. On success, local drafts are wiped only when the
  * stored URL or key changes, or when none was stored and any local draft data exists; the old
  * push registration is disconnected before the new secret is saved. All filters are reset, the
  * inbox is filled from the probe response, and push sync starts.
  */
 private void showSettings(){ saveDraft(); clearScreen("settings"); header("ОПЕРАТОР",api!=null?"Готово":null,v->showInbox()); ScrollView scrollView=new ScrollView(this); scrollView.setFillViewport(true); scrollView.setClipToPadding(false); LinearLayout f=column(); scrollView.addView(f); body.addView(scrollView,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); gap(f,14); f.addView(text("На связи\nс вашим сайтом.",32,WHITE,true)); gap(f,14); TextView hint=text("Отвечайте посетителям сайта прямо с телефона.",16,MUTED,false); hint.setLineSpacing(dp(4),1); f.addView(hint); gap(f,28); f.addView(text("АДРЕС СЕРВЕРА",11,MUTED,true)); gap(f,9); EditText url=input("https://ваш-сервер",false); url.setText(api!=null?api.baseUrl:preferences.getString("base_url",DEFAULT_API)); f.addView(url,params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); gap(f,20); f.addView(text("КЛЮЧ ОПЕРАТОРА",11,MUTED,true)); gap(f,9); EditText key=input("Ваш ключ доступа",true); try { String stored=secrets.read(); if(!stored.isEmpty()) key.setText(new JSONObject(stored).getString("key")); } catch(Exception ignored){} f.addView(key,params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); gap(f,10); TextView keyHint=text("Ключ хранится зашифрованным на устройстве. В код сайта его вставлять не нужно.",12,MUTED,false); keyHint.setLineSpacing(dp(3),1); f.addView(keyHint); gap(f,22); Button connect=button("Подключить сайт",true); f.addView(connect,params(ViewGroup.LayoutParams.MATCH_PARENT,dp(52))); gap(f,12); TextView error=text("",13,RED,false); f.addView(error); connect.setOnClickListener(v->{ if(connecting) return; try{ ApiClient candidate=new ApiClient(url.getText().toString(),key.getText().toString()); connecting=true; connect.setEnabled(false); connect.setText("Проверяем соединение…"); error.setText(""); final int generation=++connectionGeneration; final String candidateKey=key.getText().toString().trim(); io.execute(()->{ try { JSONObject result=candidate.get("/v1/operator/conversations"); if(result.optJSONArray("conversations")==null) throw new Exception("По этому адресу не найден сервис FLEX"); ui(()->{ if(generation!=connectionGeneration) return; try { String previousSecret=secrets.read(); boolean needWipe=!drafts.isEmpty()||!pendingTexts.isEmpty()||!pendingIds.isEmpty(); if(!previousSecret.isEmpty()) { JSONObject old=new JSONObject(previousSecret); needWipe=!candidate.baseUrl.equals(old.optString("baseUrl"))||!candidateKey.equals(old.optString("key")); } if(needWipe&&api!=null) PushManager.disconnect(this,api); secrets.save(object("baseUrl",candidate.baseUrl,"key",candidateKey).toString()); if(needWipe){ handler.removeCallbacks(saveState); draftStore.clear(); drafts.clear(); pendingTexts.clear(); pendingIds.clear(); pendingConversationId=""; } preferences.edit().putString("base_url",candidate.baseUrl).apply(); connecting=false; api=candidate; queueFilter=""; filter="open"; inboxMode=0; hostFilter=""; inboxSearch=""; restoreDrafts(); chats.clear(); addChats(result.optJSONArray("conversations")); messages.clear(); selectedId=""; showInbox(); status("Соединение установлено",false); requestNotificationPermissionOnce(); PushManager.syncNow(this); } catch(Exception saveError){ connecting=false; connect.setEnabled(true); connect.setText("Подключить сайт"); error.setText(safeMessage(saveError)); } }); } catch(Exception e){ ui(()->{ if(generation!=connectionGeneration) return; connecting=false; connect.setEnabled(true); connect.setText("Подключить сайт"); error.setText(safeMessage(e)); }); } }); } catch(Exception e){ error.setText(safeMessage(e)); } });
  // Automation tools depend on a working client, so the button appears only when connected.
  if(api!=null){ gap(f,26); f.addView(text("РАБОТА С ДИАЛОГАМИ",11,MUTED,true)); gap(f,9); Button tools=button("Автоответчик, шаблоны и напоминания",false); f.addView(tools,params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); tools.setOnClickListener(v->showOperatorTools()); }
  // The notify button marks the one-time prompt as used before requesting permission, so onResume
  // will not prompt again. Deleting the connection increments connectionGeneration so an in-flight
  // connect result is ignored, disconnects push while api is still set, then clears the secret,
  // drafts, preferences and every in-memory list before rebuilding settings.
  gap(f,22); f.addView(text("УВЕДОМЛЕНИЯ",11,MUTED,true)); gap(f,9); notificationStatus=text(PushManager.status(this),13,MUTED,false); notificationStatus.setLineSpacing(dp(3),1); f.addView(notificationStatus); gap(f,12); Button notify=button("Включить уведомления",false); f.addView(notify,params(ViewGroup.LayoutParams.MATCH_PARENT,dp(48))); notify.setOnClickListener(v->{ preferences.edit().putBoolean("notification_prompted_023",true).apply(); PushManager.requestPermission(this); PushManager.syncNow(this); refreshNotificationStatus(); }); TextView settings=text("Настройки уведомлений на телефоне",12,GREEN,false); settings.setPadding(0,dp(14),0,dp(14)); f.addView(settings); settings.setOnClickListener(v->PushManager.openSettings(this)); gap(f,14); f.addView(text("FLEX · Версия 0.24",12,MUTED,false)); if(api!=null){ gap(f,16); TextView delete=text("Удалить подключение с устройства",13,RED,false); delete.setPadding(0,dp(12),0,dp(12)); delete.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("Удалить подключение?").setMessage("История на сервере сохранится. На телефоне будут удалены адрес и ключ оператора.").setNegativeButton("Отмена",null).setPositiveButton("Удалить",(d,i)->{ connectionGeneration++; connecting=false; PushManager.disconnect(this,api); api=null; secrets.clear(); draftStore.clear(); preferences.edit().clear().apply(); chats.clear(); messages.clear(); drafts.clear(); pendingIds.clear(); pendingTexts.clear(); pendingConversationId=""; showSettings(); }).show()); f.addView(delete); } }
 /**
  * Skips array entries that are not JSON objects; a null array adds nothing.
  */
 private void addChats(JSONArray a){ if(a==null) return; for(int i=0;i<a.length();i++){ JSONObject o=a.optJSONObject(i); if(o!=null) chats.add(o); } }
 /**
  * A conversation needs a reply only while open, and then when it has unread messages, is overdue
  * or is at the new stage; a missing status counts as open.
  */
 private boolean needsReply(JSONObject c){ return "open".equals(c.optString("status","open")) && (c.optInt("unreadCount")>0 || c.optBoolean("overdue") || "new".equals(queueStage(c))); }
 /**
  * Returns the lowercase host of pageUrl, or an empty string when it is missing or cannot be
  * parsed, so host comparisons ignore case.
  */
 private String chatHost(JSONObject c){ try { String value=Uri.parse(c.optString("pageUrl","")).getHost(); if(value!=null&&!value.isEmpty()) return value.toLowerCase(Locale.ROOT); } catch(Exception ignored){} return ""; }
 /**
  * The host filter must match exactly. The search is a case-insensitive substring test over name,
  * last message, page label and host joined by spaces, so a query could also match across the
  * joined parts.
  */
 private boolean inScope(JSONObject c){ if(!hostFilter.isEmpty()&&!hostFilter.equals(chatHost(c))) return false; if(inboxSearch.isEmpty()) return true; String haystack=(displayName(c)+" "+c.optString("lastMessage","")+" "+pageLabel(c)+" "+chatHost(c)).toLowerCase(Locale.ROOT); return haystack.contains(inboxSearch.toLowerCase(Locale.ROOT)); }
 /**
  * Hosts are collected into a TreeSet, so the list is sorted and free of duplicates, and index 0
  * means all hosts. If the current host has vanished from the chats, indexOf returns -1 and
  * Math.max selects index 0.
  */
 private void chooseHost(){ TreeSet<String> hosts=new TreeSet<>(); for(JSONObject c:chats){ String host=chatHost(c); if(!host.isEmpty()) hosts.add(host); } ArrayList<String> list=new ArrayList<>(); list.add("Все страницы подключённого сайта"); list.addAll(hosts); String[] values=list.toArray(new String[0]); int current=hostFilter.isEmpty()?0:Math.max(0,list.indexOf(hostFilter)); new AlertDialog.Builder(this).setTitle("Сайты в диалогах").setSingleChoiceItems(values,current,(d,i)->{ hostFilter=i==0?"":values[i]; d.dismiss(); renderInbox(); }).setNeutralButton("Подключение",(d,i)->showSettings()).setNegativeButton("Отмена",null).show(); }
 /**
  * The query is trimmed before it is stored, and the reset button clears it. The show listener
  * focuses the field with the caret at the end and forces the keyboard open.
  */
 private void searchInbox(){ EditText e=field("Имя, сообщение или сайт",inboxSearch,InputType.TYPE_CLASS_TEXT,140,false); LinearLayout p=column(); p.setPadding(dp(20),dp(8),dp(20),0); p.addView(e,params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); final AlertDialog d=new AlertDialog.Builder(this).setTitle("Найти диалог").setView(p).setPositiveButton("Найти",(x,y)->{ inboxSearch=e.getText().toString().trim(); renderInbox(); }).setNeutralButton("Сбросить",(x,y)->{ inboxSearch=""; renderInbox(); }).setNegativeButton("Отмена",null).create(); d.setOnShowListener(x->{ e.requestFocus(); e.setSelection(e.length()); if(d.getWindow()!=null) d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); }); d.show(); }
 /**
  * Leaving a chat also resets the selected conversation, its messages and both cursors, so the
  * next openChat starts from seq 0. Segment index 0 shows chats awaiting a reply, 1 shows all open
  * chats and 2 shows closed ones; picking one clears the queue filter. The bottom tabs refresh the
  * inbox, choose a host, open seven-day analytics or open settings. The list is drawn at once from
  * the cached chats, before any reload.
  */
 private void showInbox(){ saveDraft(); clearScreen("inbox"); selectedId=""; selected=null; messages.clear(); cursor=0; lastReadSeq=0; header("ОПЕРАТОР",null,null); LinearLayout top=row(); top.addView(text("Диалоги",36,WHITE,true),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); Button lookup=button("Поиск",false); lookup.setTextSize(13); top.addView(lookup,params(ViewGroup.LayoutParams.WRAP_CONTENT,dp(48))); lookup.setOnClickListener(v->searchInbox()); body.addView(top); gap(body,12); LinearLayout filters=row(); hostButton=button("Все сайты  ▾",false); hostButton.setMaxLines(1); hostButton.setEllipsize(TextUtils.TruncateAt.END); LinearLayout.LayoutParams half=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); half.rightMargin=dp(8); filters.addView(hostButton,half); hostButton.setOnClickListener(v->chooseHost()); queueFilterButton=button("Очередь  ▾",false); queueFilterButton.setTextSize(12); filters.addView(queueFilterButton,params(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)); queueFilterButton.setOnClickListener(v->chooseQueueFilter()); body.addView(filters); gap(body,12); LinearLayout segment=row(); String[] labels={"Ждут ответ","Все","Архив"}; inboxOptions=new Button[3]; for(int i=0;i<labels.length;i++){ Button option=button(labels[i],false); option.setTextSize(12); option.setPadding(dp(3),0,dp(3),0); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(48),i==0?1.3f:1); if(i<labels.length-1) p.rightMargin=dp(5); segment.addView(option,p); inboxOptions[i]=option; int value=i; option.setOnClickListener(v->{ inboxMode=value; filter=value==2?"closed":"open"; queueFilter=""; renderInbox(); }); } body.addView(segment); gap(body,10); connection=text("Обновляем диалоги…",11,MUTED,false); body.addView(connection); gap(body,8); scroll=new ScrollView(this); scroll.setClipToPadding(false); list=column(); scroll.addView(list); body.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); gap(body,8); LinearLayout tabs=row(); String[] names={"Диалоги","Сайты","Аналитика","Настройки"}; for(int i=0;i<names.length;i++){ Button tab=button(names[i],i==0); tab.setTextSize(11); tab.setPadding(dp(2),0,dp(2),0); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(48),1); if(i<names.length-1) p.rightMargin=dp(4); tabs.addView(tab,p); int tabIndex=i; tab.setOnClickListener(v->{ if(tabIndex==0) loadInbox(true); else if(tabIndex==1) chooseHost(); else if(tabIndex==2) showAnalytics(7); else showSettings(); }); } body.addView(tabs,params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); renderInbox(); }
 /**
  * The waiting badge counts chats that pass the host and search filters and need a reply, whatever
  * the status filter or segment. inboxMode is forced to 2 when filter is closed and to 1 when a
  * queue filter is set, so the segment highlight always matches what is listed. The search chip
  * clears the query when tapped.
  */
 private void renderInbox(){ if(list==null||!screen.equals("inbox")) return; list.removeAllViews(); int waiting=0; for(JSONObject c:chats) if(inScope(c)&&needsReply(c)) waiting++; if(hostButton!=null) hostButton.setText(hostFilter.isEmpty()?"Все сайты  ▾":hostFilter+"  ▾"); if(queueFilterButton!=null) queueFilterButton.setText(queueFilter.isEmpty()?"Очередь  ▾":stageLabel(queueFilter)+"  ▾"); if(inboxOptions!=null){ if(filter.equals("closed")) inboxMode=2; else if(inboxMode==2||!queueFilter.isEmpty()) inboxMode=1; inboxOptions[0].setText("Ждут ответ"+(waiting>0?"  "+waiting:"")); for(int i=0;i<inboxOptions.length;i++){ boolean active=i==inboxMode; inboxOptions[i].setSelected(active); inboxOptions[i].setTextColor(active?BG:WHITE); inboxOptions[i].setBackground(background(active?GREEN:PANEL2,12)); } } if(!inboxSearch.isEmpty()){ TextView active=text("Поиск: "+inboxSearch+"  ×",13,GREEN,true); active.setMinHeight(dp(44)); active.setGravity(Gravity.CENTER_VERTICAL); active.setOnClickListener(v->{ inboxSearch=""; renderInbox(); }); list.addView(active,params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); }
  // A chat is listed only if its status matches filter, its stage matches any queue filter, it is
  // in scope, and, in mode 0, it needs a reply. The avatar is the first code point of the trimmed
  // name in upper case, so letters outside the basic plane are not split. The time label uses
  // lastMessageAt, then updatedAt; today shows the time and other days show the date. An empty
  // result explains why it is empty, and in mode 0 it offers a switch to all open chats.
  TextView heading=text(inboxMode==0?"ТРЕБУЮТ ВНИМАНИЯ":inboxMode==2?"ЗАКРЫТЫЕ ДИАЛОГИ":"АКТИВНЫЕ ДИАЛОГИ",11,MUTED,true); heading.setLetterSpacing(.11f); list.addView(heading); gap(list,10); int visible=0; ChatTimestamps times=new ChatTimestamps(ZoneId.systemDefault()); for(JSONObject c:chats){ if(!filter.equals(c.optString("status","open")) || (!queueFilter.isEmpty()&&!queueFilter.equals(queueStage(c))) || !inScope(c) || (inboxMode==0 && !needsReply(c))) continue; visible++; boolean notice=needsReply(c); LinearLayout row=row(); row.setGravity(Gravity.TOP); row.setFocusable(true); GradientDrawable background=background(notice?PANEL2:PANEL,16); background.setStroke(dp(1),notice?Color.rgb(67,92,49):Color.rgb(39,56,44)); row.setBackground(background); row.setPadding(dp(13),dp(13),dp(13),dp(13)); String name=displayName(c); TextView avatarView=text(name.trim().isEmpty()?"?":new String(Character.toChars(name.trim().codePointAt(0))).toUpperCase(Locale.ROOT),17,notice?GREEN:WHITE,true); avatarView.setGravity(Gravity.CENTER); avatarView.setBackground(background(notice?Color.rgb(46,64,33):Color.rgb(35,51,40),15)); avatarView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); row.addView(avatarView,params(dp(42),dp(42))); ((LinearLayout.LayoutParams)row.getChildAt(0).getLayoutParams()).rightMargin=dp(11); LinearLayout main=column(); row.addView(main,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); LinearLayout titleRow=row(); TextView title=text(name,16,WHITE,true); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); titleRow.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); ChatTimestamps.Stamp activity=times.at(c.optLong("lastMessageAt",c.optLong("updatedAt",0))); if(activity!=null){ TextView activityLabel=text(activity.day.equals(LocalDate.now())?activity.time:activity.date,11,MUTED,false); activityLabel.setPadding(dp(6),0,0,0); titleRow.addView(activityLabel); } main.addView(titleRow); gap(main,6); TextView message=text(c.optString("lastMessage",""),13,WHITE,false); message.setSingleLine(true); message.setEllipsize(TextUtils.TruncateAt.END); main.addView(message); gap(main,8); LinearLayout meta=row(); String queueText=c.optBoolean("overdue")?"Долго ждёт ответа":stageLabel(queueStage(c)); TextView page=text(pageLabel(c)+"  ·  "+queueText,11,MUTED,false); page.setSingleLine(true); page.setEllipsize(TextUtils.TruncateAt.END); meta.addView(page,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); int count=c.optInt("unreadCount",0); if(count>0){ TextView badge=text(String.valueOf(count),11,BG,true); badge.setBackground(background(GREEN,9)); badge.setPadding(dp(7),dp(3),dp(7),dp(3)); badge.setContentDescription("Непрочитанных: "+count); meta.addView(badge); } else if(notice){ TextView dot=text("●",12,GREEN,true); dot.setContentDescription("Требует внимания"); meta.addView(dot); } main.addView(meta); row.setOnClickListener(v->openChat(c)); LinearLayout.LayoutParams p=params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); p.bottomMargin=dp(8); list.addView(row,p); } if(visible==0){ LinearLayout empty=column(); empty.setPadding(dp(17),dp(24),dp(17),dp(24)); empty.setBackground(background(PANEL,16)); String title=!inboxSearch.isEmpty()?"Ничего не найдено":inboxMode==0?"Никто не ждёт ответа":inboxMode==2?"Архив пока пуст":"Диалогов пока нет"; empty.addView(text(title,20,WHITE,true)); gap(empty,8); String details=!inboxSearch.isEmpty()?"Попробуй другой запрос.":inboxMode==0?"Новые обращения появятся здесь.":inboxMode==2?"Закрытые диалоги будут здесь.":"Когда посетитель напишет на сайте, сообщение появится здесь."; empty.addView(text(details,13,MUTED,false)); if(inboxMode==0){ gap(empty,12); Button all=button("Показать все диалоги",false); empty.addView(all,params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); all.setOnClickListener(v->{ inboxMode=1; filter="open"; queueFilter=""; renderInbox(); }); } list.addView(empty,params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); } }
 /**
  * Falls back from the page title to the URL host and then to a fixed label; unlike chatHost, the
  * host is not lowercased.
  */
 private String pageLabel(JSONObject c){ String title=c.optString("pageTitle",""); if(!title.isEmpty()) return title; String url=c.optString("pageUrl",""); try { String host=Uri.parse(url).getHost(); if(host!=null) return host; } catch(Exception ignored){} return "Чат сайта"; }
 /**
  * The request is skipped while another load or a send is running. The result is dropped if the
  * client changed or the inbox is no longer shown. The view is rebuilt only when the JSON text of
  * the list changed, so polling does not reset the scroll position, while the updated-at label is
  * refreshed every time.
  */
 private void loadInbox(boolean manual){ ApiClient client=api; if(client==null||busy||sending) return; busy=true; if(manual) status("Обновляем диалоги…",false); io.execute(()->{ try { JSONObject root=client.get("/v1/operator/conversations"); JSONArray items=root.optJSONArray("conversations"); if(items==null) throw new Exception("Сервер вернул некорректный ответ"); ui(()->{ busy=false; if(api!=client||!screen.equals("inbox")) return; String before=chats.toString(); chats.clear(); addChats(items); if(!before.equals(chats.toString())) renderInbox(); status("Обновлено в "+time(System.currentTimeMillis()),false); }); } catch(Exception e){ ui(()->{ busy=false; if(api!=client||!screen.equals("inbox")) return; status(safeMessage(e),true); }); } }); }

 /**
  * Resets cursor and lastReadSeq before showChat so the first load fetches the whole history from
  * seq 0.
  */
 private void openChat(JSONObject c){ selected=c; selectedId=c.optString("id"); messages.clear(); cursor=0; lastReadSeq=0; showChat(); loadMessages(true); }
 /**
  * The page link opens only for http or https URLs and shows a toast when no app can handle it.
  * The stage button opens changeStatus, and queueMeta shows overdue time. The composer is capped
  * at 4000 characters and filled from the saved draft with the caret at the end. Each edit stores
  * the draft in memory and re-arms the 600 ms debounced save.
  */
 private void showChat(){ clearScreen("chat"); LinearLayout top=row(); top.setPadding(0,dp(9),0,dp(10)); Button back=button("‹",false); back.setTextSize(26); back.setPadding(0,0,0,0); back.setContentDescription("Назад к диалогам"); LinearLayout.LayoutParams backParams=params(dp(48),dp(48)); backParams.rightMargin=dp(11); top.addView(back,backParams); back.setOnClickListener(v->back()); LinearLayout titleColumn=column(); top.addView(titleColumn,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); TextView title=text(displayName(selected),21,WHITE,true); title.setMaxLines(2); titleColumn.addView(title); gap(titleColumn,5); conversationMeta=text(pageLabel(selected)+"  ↗",12,MUTED,false); conversationMeta.setSingleLine(true); conversationMeta.setEllipsize(TextUtils.TruncateAt.END); conversationMeta.setMinHeight(dp(24)); conversationMeta.setGravity(Gravity.CENTER_VERTICAL); conversationMeta.setOnClickListener(v->{ Uri uri=Uri.parse(selected.optString("pageUrl","")); if(!"https".equals(uri.getScheme())&&!"http".equals(uri.getScheme())) return; try { startActivity(new Intent(Intent.ACTION_VIEW,uri)); } catch(Exception e){ toast("Не найден браузер"); } }); titleColumn.addView(conversationMeta); body.addView(top); LinearLayout statusRow=row(); stageButton=button(stageLabel(queueStage(selected))+" ▾",false); stageButton.setTextSize(12); statusRow.addView(stageButton,params(ViewGroup.LayoutParams.WRAP_CONTENT,dp(46))); stageButton.setOnClickListener(v->changeStatus()); queueMeta=text("",11,RED,true); queueMeta.setPadding(dp(8),0,0,0); statusRow.addView(queueMeta,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); body.addView(statusRow); updateQueueMeta(); gap(body,6); connection=text("Загружаем переписку…",11,MUTED,false); body.addView(connection); scroll=new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false); thread=column(); thread.setPadding(0,dp(10),0,dp(13)); scroll.addView(thread); body.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); LinearLayout composerBox=column(); composerBox.setPadding(dp(10),dp(7),dp(10),dp(10)); GradientDrawable background=background(PANEL,17); background.setStroke(dp(1),Color.rgb(43,62,48)); composerBox.setBackground(background); LinearLayout amoToolbar=row(); Button templates=button("Шаблоны",false); templates.setTextSize(12); templates.setPadding(dp(8),0,dp(8),0); templates.setOnClickListener(v->chooseTemplate()); LinearLayout.LayoutParams templatesParams=new LinearLayout.LayoutParams(0,dp(46),1); templatesParams.rightMargin=dp(6); amoToolbar.addView(templates,templatesParams); Button details=button("Карточка клиента",false); details.setTextSize(12); details.setPadding(dp(8),0,dp(8),0); details.setOnClickListener(v->editLead()); amoToolbar.addView(details,new LinearLayout.LayoutParams(0,dp(46),1)); composerBox.addView(amoToolbar); gap(composerBox,8); LinearLayout row=row(); row.setGravity(Gravity.BOTTOM); composer=input("Введите ответ…",false); composer.setMaxWidth(Integer.MAX_VALUE); composer.setPadding(dp(11),dp(13),dp(11),dp(13)); GradientDrawable composerBackground=background(BG,12); composerBackground.setStroke(dp(1),Color.rgb(43,62,48)); composer.setBackground(composerBackground); composer.setSingleLine(false); composer.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_MULTI_LINE); composer.setMinLines(1); composer.setMaxLines(4); composer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)}); composer.setText(drafts.getOrDefault(selectedId,"")); composer.setSelection(composer.length()); LinearLayout.LayoutParams textParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); textParams.rightMargin=dp(7); row.addView(composer,textParams); sendButton=button("↑",true); sendButton.setTextSize(23); sendButton.setPadding(0,0,0,0); sendButton.setContentDescription("Отправить ответ"); row.addView(sendButton,params(dp(50),dp(50))); sendButton.setOnClickListener(v->send()); composer.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){ drafts.put(selectedId,s.toString()); handler.removeCallbacks(saveState); handler.postDelayed(saveState,600); } public void afterTextChanged(Editable s){} }); composerBox.addView(row); body.addView(composerBox,params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); renderMessages(true); }
 /**
  * Stores composer text only while a chat screen with a conversation id exists; screens without a
  * composer leave drafts unchanged.
  */
 private void saveDraft(){ if(composer!=null && !selectedId.isEmpty()) drafts.put(selectedId,composer.getText().toString()); }
 /**
  * Only the last 200 messages are drawn: with 250 messages, start is 50 and a note says older ones
  * stay on the server. A date divider appears whenever a message starts a later day than the last
  * divider. Bubbles are labelled as an auto-reply, the operator or the visitor, and are at most
  * 83% of the width less 32 dp, capped at 560 dp; at 1080 px and density 2.75 that is
  * (1080-88)*0.83 ≈ 823 px. The scroll to the bottom is posted so it runs after layout.
  */
 private void renderMessages(boolean bottom){ if(thread==null||!screen.equals("chat")) return; thread.removeAllViews(); int shown=200; if(messages.size()>shown){ TextView earlier=text("Показаны последние 200 сообщений. Полная история сохранена на сервере.",11,MUTED,false); thread.addView(earlier); gap(thread,12); } int start=Math.max(0,messages.size()-shown); ChatTimestamps timestamps=new ChatTimestamps(ZoneId.systemDefault()); LocalDate shownDay=null; for(int i=start;i<messages.size();i++){ JSONObject m=messages.get(i); boolean op="operator".equals(m.optString("role")); ChatTimestamps.Stamp stamp=timestamps.at(m.optLong("createdAt",0)); if(stamp!=null&&stamp.startsDayAfter(shownDay)){ TextView divider=text(stamp.date,11,MUTED,true); divider.setGravity(Gravity.CENTER); divider.setBackground(background(PANEL2,12)); divider.setPadding(dp(10),dp(4),dp(10),dp(4)); LinearLayout.LayoutParams dividerParams=params(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); dividerParams.gravity=Gravity.CENTER_HORIZONTAL; dividerParams.topMargin=i==start?0:dp(4); dividerParams.bottomMargin=dp(12); thread.addView(divider,dividerParams); shownDay=stamp.day; } LinearLayout line=row(); line.setGravity(op?Gravity.RIGHT:Gravity.LEFT); LinearLayout bubble=column(); bubble.setPadding(dp(14),dp(12),dp(14),dp(10)); bubble.setBackground(background(op?Color.rgb(38,61,37):PANEL,16)); bubble.addView(text(op?(m.optBoolean("automated")?"АВТООТВЕТ":"ВЫ"):"ПОСЕТИТЕЛЬ",9,op?GREEN:MUTED,true)); gap(bubble,7); TextView msg=text(m.optString("text"),15,WHITE,false); msg.setTextIsSelectable(true); msg.setLineSpacing(dp(3),1); bubble.addView(msg); if(stamp!=null){ gap(bubble,8); TextView when=text(stamp.time,10,MUTED,false); when.setGravity(Gravity.RIGHT); bubble.addView(when); } int maxWidth=Math.min(dp(560),Math.round((getResources().getDisplayMetrics().widthPixels-dp(32))*.83f)); msg.setMaxWidth(maxWidth-dp(28)); line.addView(bubble,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)); LinearLayout.LayoutParams p=params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); p.bottomMargin=dp(12); thread.addView(line,p); } if(messages.isEmpty()){ TextView empty=text("Здесь появится переписка",14,MUTED,false); empty.setGravity(Gravity.CENTER); empty.setPadding(0,dp(24),0,dp(24)); thread.addView(empty); } if(bottom&&scroll!=null) scroll.post(()->{ if(scroll!=null) scroll.fullScroll(View.FOCUS_DOWN); }); }
 /**
  * Pages forward from the saved cursor and keeps fetching while a full page of 100 arrives and the
  * cursor advances, stopping after 100 requests. Results are merged by seq, so overlapping pages
  * add nothing twice, then sorted by seq. The thread is redrawn only when something was added or
  * on a manual load, and it scrolls to the bottom only when the user was within 100 dp of it.
  * Messages are marked read only while the activity is resumed.
  */
 private void loadMessages(boolean manual){ ApiClient client=api; String id=selectedId; if(client==null||busy||sending||id.isEmpty()) return; busy=true; long oldCursor=cursor; if(manual) status("Загружаем сообщения…",false); io.execute(()->{ try { ArrayList<JSONObject> page=new ArrayList<>(); long current=oldCursor; JSONObject conversationResult=null; for(int pages=0;;pages++) { JSONObject root=client.get("/v1/operator/messages?conversationId="+ApiClient.query(id)+"&after="+current); JSONArray items=root.optJSONArray("messages"); if(items==null) throw new Exception("Сервер вернул некорректный ответ"); for(int i=0;i<items.length();i++) page.add(items.getJSONObject(i)); long next=root.optLong("cursor",current); conversationResult=root.optJSONObject("conversation"); if(items.length()<100||next<=current||pages>=99){ current=next; break; } current=next; } final JSONObject finalConversation=conversationResult; final long next=current; ui(()->{ busy=false; if(api!=client||!screen.equals("chat")||!selectedId.equals(id)) return; boolean nearBottom=scroll==null||thread==null||(scroll.getScrollY()+scroll.getHeight()>=thread.getHeight()-dp(100)); HashSet<Long> known=new HashSet<>(); for(JSONObject m:messages) known.add(m.optLong("seq")); int added=0; for(JSONObject m:page) if(known.add(m.optLong("seq"))){ messages.add(m); added++; } Collections.sort(messages,(a,b)->Long.compare(a.optLong("seq"),b.optLong("seq"))); cursor=next; if(finalConversation!=null){ selected=finalConversation; updateQueueMeta(); } if(added>0||manual) renderMessages(manual||nearBottom); status("Обновлено в "+time(System.currentTimeMillis()),false); if(resumed&&cursor>lastReadSeq) markRead(client,id,cursor); }); } catch(Exception e){ ui(()->{ busy=false; if(api!=client||!screen.equals("chat")||!selectedId.equals(id)) return; status(safeMessage(e),true); }); } }); }
 /**
  * Runs on the same executor after the load; lastReadSeq only grows, and only when the same
  * conversation and client are still active. Failures are ignored, so the read mark is retried
  * after a later load.
  */
 private void markRead(ApiClient client,String id,long through){ io.execute(()->{ try { client.post("/v1/operator/read",object("conversationId",id,"throughSeq",through)); ui(()->{ if(selectedId.equals(id)&&api==client) lastReadSeq=Math.max(lastReadSeq,through); }); } catch(Exception ignored){} }); }
 /**
  * Resending the same text reuses the stored clientMessageId, while new text gets a new one; the
  * pair is persisted before the request, and the send is aborted if that write fails. After
  * success the pending entry is removed, and the saved draft or composer text is cleared only if
  * it still equals what was sent, so text typed during the request stays. A failure keeps the
  * pending id for the next attempt. Closed conversations must be reopened first.
  */
 private void send(){ if(composer==null||sending||api==null) return; String draft=composer.getText().toString().trim(); if(draft.isEmpty()) return; if(draft.length()>4000){ toast("Максимум 4000 символов"); return; } if("closed".equals(selected.optString("status"))){ toast("Сначала смените статус закрытого диалога"); return; } String id=selectedId; if(!draft.equals(pendingTexts.get(id))) { pendingTexts.put(id,draft); pendingIds.put(id,UUID.randomUUID().toString()); } String pendingId=pendingIds.get(id); if(!persistDrafts()){ status("Не удалось сохранить черновик. Ответ не отправлен — попробуйте ещё раз",true); return; } sending=true; sendButton.setEnabled(false); sendButton.setText("…"); status("Отправляем ответ…",false); ApiClient client=api; io.execute(()->{ try { client.post("/v1/operator/messages",object("conversationId",id,"text",draft,"clientMessageId",pendingId)); ui(()->{ sending=false; if(api!=client) return; pendingTexts.remove(id); pendingIds.remove(id); if(draft.equals(drafts.getOrDefault(id,"").trim())) drafts.remove(id); persistDrafts(); if(api!=client||!screen.equals("chat")||!selectedId.equals(id)) return; sendButton.setEnabled(true); sendButton.setText("↑"); if(composer.getText().toString().trim().equals(draft)) composer.setText(""); status("Ответ отправлен",false); loadMessages(false); }); } catch(Exception e){ ui(()->{ sending=false; if(api!=client||!screen.equals("chat")||!selectedId.equals(id)) return; sendButton.setEnabled(true); sendButton.setText("↑"); status(safeMessage(e)+". Текст сохранён — можно повторить отправку",true); }); } }); }

 /**
  * Prefers the trimmed lead name, then the conversation name, then a generic visitor label.
  */
 private static String displayName(JSONObject chat){ JSONObject lead=chat.optJSONObject("lead"); String value=lead==null?"":lead.optString("name").trim(); return value.isEmpty()?chat.optString("name","Посетитель"):value; }
 /**
  * A closed status always yields closed; otherwise only new, in_progress and waiting are accepted
  * from queueStatus, because the loop stops before the last stage, and anything else, including
  * closed, becomes new.
  */
 private static String queueStage(JSONObject chat){ if("closed".equals(chat.optString("status"))) return "closed"; String value=chat.optString("queueStatus"); for(int i=0;i<STAGES.length-1;i++) if(STAGES[i].equals(value)) return value; return "new"; }
 /**
  * Unknown values get the first label, so a missing stage reads as new.
  */
 private static String stageLabel(String value){ for(int i=0;i<STAGES.length;i++) if(STAGES[i].equals(value)) return STAGE_LABELS[i]; return STAGE_LABELS[0]; }
 /**
  * Item 4 switches to closed chats; items 1 to 3 map to STAGES[i-1], so item 2 filters
  * in_progress; item 0 clears the queue filter. The inbox is rebuilt and reloaded at once.
  */
 private void chooseQueueFilter(){ String[] labels={"Все активные","Новые","В работе","Ждём клиента","Закрытые"}; new AlertDialog.Builder(this).setTitle("Показать диалоги").setItems(labels,(d,i)->{ filter=i==4?"closed":"open"; queueFilter=i>=1&&i<=3?STAGES[i-1]:""; showInbox(); loadInbox(true); }).setNegativeButton("Отмена",null).show(); }
 /**
  * Shows waiting minutes only for overdue conversations: awaitingSince 330000 ms ago gives
  * 330000/60000 = 5 minutes. A missing or future timestamp falls back to the text without minutes.
  */
 private void updateQueueMeta(){ if(selected==null||queueMeta==null) return; stageButton.setText(stageLabel(queueStage(selected))+" ▾"); boolean overdue=selected.optBoolean("overdue"); queueMeta.setVisibility(overdue?View.VISIBLE:View.GONE); if(overdue){ long since=selected.optLong("awaitingSince",0); long minutes=since>0?Math.max(0,(System.currentTimeMillis()-since)/60000):0; queueMeta.setText(minutes>0?"Ждёт ответа · "+minutes+" мин":"Ждёт ответа"); } }
 /**
  * Choosing the stage the conversation already has sends nothing.
  */
 private void changeStatus(){ if(api==null||sending||updatingDetails||selected==null) return; new AlertDialog.Builder(this).setTitle("Статус диалога").setItems(STAGE_LABELS,(d,i)->{ if(!STAGES[i].equals(queueStage(selected))) saveDetails(object("queueStatus",STAGES[i]),null); }).setNegativeButton("Отмена",null).show(); }
 /**
  * Tries the details endpoint first; when it answers 404, a closed or new stage falls back to the
  * status endpoint, as closed or open, and any other change or error is rethrown. The returned
  * conversation replaces selected only if the client, screen ticket and conversation are
  * unchanged. A passed dialog is dismissed on success and has its save button re-enabled on
  * failure.
  */
 private void saveDetails(JSONObject payload,AlertDialog dialog){ if(api==null||updatingDetails||selectedId.isEmpty()) return; ApiClient client=api; String id=selectedId; int ticket=screenTicket; updatingDetails=true; stageButton.setEnabled(false); if(dialog!=null) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); status("Сохраняем…",false); io.execute(()->{ try { JSONObject root; try { root=client.put("/v1/operator/conversations/"+ApiClient.query(id)+"/details",payload); } catch(ApiClient.HttpError old){ String onlyStatus=payload.optString("queueStatus"); if(old.status!=404) throw old; if("closed".equals(onlyStatus)||"new".equals(onlyStatus)) root=client.post("/v1/operator/status",object("conversationId",id,"status","closed".equals(onlyStatus)?"closed":"open")); else throw old; } JSONObject saved=root.getJSONObject("conversation"); ui(()->{ updatingDetails=false; if(api!=client||screenTicket!=ticket||!selectedId.equals(id)) return; selected=saved; stageButton.setEnabled(true); updateQueueMeta(); status("Сохранено",false); if(dialog!=null) dialog.dismiss(); }); } catch(Exception e){ ui(()->{ updatingDetails=false; if(api!=client||screenTicket!=ticket||!selectedId.equals(id)) return; stageButton.setEnabled(true); status(safeMessage(e),true); if(dialog!=null&&dialog.isShowing()){ dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); toast(safeMessage(e)); } }); } }); }
 /**
  * Multiline fields get two to five lines with text starting at the top; the length filter
  * replaces any earlier filters on the field.
  */
 private EditText field(String hint,String value,int type,int limit,boolean multiline){ EditText field=input(hint,false); field.setInputType(type|(multiline?InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_MULTI_LINE:0)); field.setSingleLine(!multiline); if(multiline){ field.setMinLines(2); field.setMaxLines(5); field.setGravity(Gravity.TOP|Gravity.START); } field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)}); field.setText(value); field.setContentDescription(hint); return field; }
 /**
  * Adds a bold caption, the field at full width and spacing in that fixed order.
  */
 private void labeled(LinearLayout target,String title,View field){ target.addView(text(title,12,MUTED,true)); gap(target,7); target.addView(field,params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); gap(target,16); }
 /**
  * A missing lead is shown as empty fields. The outcome index sits in a one-element array so the
  * picker lambda can change it; an outcome not in OUTCOMES stays at index 0. The save button
  * listener is set in the show listener, so a tap calls saveDetails without the dialog closing
  * itself, and the dialog closes only after a successful save. All text is trimmed before sending.
  */
 private void editLead(){ if(selected==null||updatingDetails) return; JSONObject lead=selected.optJSONObject("lead"); if(lead==null) lead=new JSONObject(); ScrollView scrollView=new ScrollView(this); LinearLayout form=column(); form.setPadding(dp(22),dp(12),dp(22),dp(9)); scrollView.addView(form); EditText name=field("Имя",lead.optString("name"),InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS,100,false); EditText phone=field("Телефон",lead.optString("phone"),InputType.TYPE_CLASS_PHONE,60,false); EditText note=field("Заметка",lead.optString("note"),InputType.TYPE_CLASS_TEXT,1000,true); labeled(form,"Имя",name); labeled(form,"Телефон",phone); labeled(form,"Заметка",note); final int[] selectedOutcome=new int[]{0}; for(int i=0;i<OUTCOMES.length;i++) if(OUTCOMES[i].equals(lead.optString("outcome"))) selectedOutcome[0]=i; Button outcome=button(OUTCOME_LABELS[selectedOutcome[0]]+" ▾",false); labeled(form,"Исход заявки",outcome); outcome.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("Исход заявки").setSingleChoiceItems(OUTCOME_LABELS,selectedOutcome[0],(d,i)->{ selectedOutcome[0]=i; outcome.setText(OUTCOME_LABELS[i]+" ▾"); d.dismiss(); }).setNegativeButton("Отмена",null).show()); AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Карточка заявки").setView(scrollView).setNegativeButton("Отмена",null).setPositiveButton("Сохранить",null).create(); dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->saveDetails(object("lead",object("name",name.getText().toString().trim(),"phone",phone.getText().toString().trim(),"note",note.getText().toString().trim(),"outcome",OUTCOMES[selectedOutcome[0]])),dialog))); dialog.show(); }
  /**
   * Adds a scroll view that fills the remaining body height and returns its inner column for
   * content.
   */
  private LinearLayout scrollContent(){ ScrollView scrollView=new ScrollView(this); scrollView.setFillViewport(true); scrollView.setClipToPadding(false); LinearLayout content=column(); scrollView.addView(content); body.addView(scrollView,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); return content; }
  /**
   * Settings are fetched fresh each time; the captured screen ticket keeps a late result from
   * drawing into a screen the user already left. On failure the loading text becomes the error and
   * a retry button rebuilds the whole screen.
   */
  private void showOperatorTools(){ if(api==null) return; clearScreen("operator_tools"); header("НАСТРОЙКИ","← Назад",v->showSettings()); LinearLayout content=scrollContent(); content.addView(text("Автоматизация",28,WHITE,true)); gap(content,14); TextView loading=text("Загружаем настройки сайта…",13,MUTED,false); content.addView(loading); ApiClient client=api; int ticket=screenTicket; io.execute(()->{ try { JSONObject root=client.get("/v1/operator/settings"); JSONObject settings=root.getJSONObject("settings"); ui(()->{ if(api!=client||ticket!=screenTicket) return; renderOperatorSettings(content,settings,client,ticket); }); } catch(Exception e){ ui(()->{ if(api!=client||ticket!=screenTicket) return; loading.setText(safeMessage(e)); loading.setTextColor(RED); gap(content,12); Button retry=button("Повторить",false); content.addView(retry,params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); retry.setOnClickListener(v->showOperatorTools()); }); } }); }
  /**
   * Holds the two inputs of one rule or template card so the save code can read and mark them.
   */
  private static final class PairInputs{ final EditText left,right; PairInputs(EditText left,EditText right){ this.left=left; this.right=right; } }
  /**
   * Rules allow 240 characters for the question and templates 60 for the label; both bodies allow
   * 1000. The delete link removes the pair from the list used for saving and the card from the
   * screen, so the two always stay in step.
   */
  private void appendPair(LinearLayout list,ArrayList<PairInputs> pairs,boolean isRule,String firstValue,String secondValue){ LinearLayout card=column(); card.setBackground(background(PANEL,15)); card.setPadding(dp(11),dp(11),dp(11),dp(7)); EditText first=field(isRule?"Вопрос":"Название шаблона",firstValue,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,isRule?240:60,false); EditText second=field(isRule?"Ответ":"Текст ответа",secondValue,InputType.TYPE_CLASS_TEXT,1000,true); card.addView(first,params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); card.addView(second,params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); TextView delete=text("Удалить",12,RED,false); delete.setGravity(Gravity.END|Gravity.CENTER_VERTICAL); delete.setMinHeight(dp(40)); card.addView(delete); PairInputs pair=new PairInputs(first,second); pairs.add(pair); delete.setOnClickListener(v->{ pairs.remove(pair); list.removeView(card); }); LinearLayout.LayoutParams p=params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); p.bottomMargin=dp(7); list.addView(card,p); }
  /**
   * Rows with both parts blank are skipped. A row with one part blank focuses and marks the empty
   * field, then throws so saving stops. Every kept row becomes an object with the two given field
   * names.
   */
  private JSONArray pairs(ArrayList<PairInputs> source,String firstPublicField,String secondPublicField) throws Exception { JSONArray result=new JSONArray(); for(PairInputs pair:source){ String first=pair.left.getText().toString().trim(); String second=pair.right.getText().toString().trim(); if(first.isEmpty()&&second.isEmpty()) continue; if(first.isEmpty()){ pair.left.requestFocus(); pair.left.setError("Заполните поле"); throw new Exception("Заполните обе части правила или шаблона"); } if(second.isEmpty()){ pair.right.requestFocus(); pair.right.setError("Заполните поле"); throw new Exception("Заполните обе части правила или шаблона"); } result.put(object(firstPublicField,first,secondPublicField,second)); } return result; }
  /**
   * The container takes focus first so no field opens the keyboard on load. The add-template
   * button stops at 30 cards. On save, minutes must parse within 1 to 1440; a
   * NumberFormatException marks the minutes field, while other validation errors, such as an
   * incomplete row or no rules with the responder on, show in the message label. The PUT counts as
   * done only when the reply has a settings object, and its result is dropped if the screen or
   * client changed.
   */
  private void renderOperatorSettings(LinearLayout content,JSONObject settings,ApiClient client,int ticket){ content.removeAllViews(); content.setFocusableInTouchMode(true); content.requestFocus(); content.addView(text("Автоматизация",28,WHITE,true)); gap(content,17); Switch enabled=new Switch(this); enabled.setText("Включить автоответчик"); enabled.setTextColor(WHITE); enabled.setTextSize(16); enabled.setMinHeight(dp(44)); enabled.setChecked(settings.optBoolean("enabled")); content.addView(enabled,params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); gap(content,7); TextView help=text("Бот отвечает сохранённым текстом только на совпавший вопрос. Для каждого варианта вопроса добавьте отдельное правило.",13,MUTED,false); content.addView(help); gap(content,12); final ArrayList<PairInputs> rules=new ArrayList<>(); final ArrayList<PairInputs> templates=new ArrayList<>(); final LinearLayout rulesBox=column(); content.addView(rulesBox); JSONArray existingRules=settings.optJSONArray("rules"); if(existingRules!=null) for(int i=0;i<existingRules.length();i++){ JSONObject item=existingRules.optJSONObject(i); if(item!=null) appendPair(rulesBox,rules,true,item.optString("question"),item.optString("answer")); } Button addRule=button("+ Добавить вопрос и ответ",false); content.addView(addRule,params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); addRule.setOnClickListener(v->appendPair(rulesBox,rules,true,"","")); gap(content,26); content.addView(text("Быстрые ответы",22,WHITE,true)); gap(content,8); content.addView(text("Вставляются в черновик. Посетитель увидит их только после ручной отправки.",13,MUTED,false)); gap(content,12); final LinearLayout templatesBox=column(); content.addView(templatesBox); JSONArray existingTemplates=settings.optJSONArray("templates"); if(existingTemplates!=null) for(int i=0;i<existingTemplates.length();i++){ JSONObject item=existingTemplates.optJSONObject(i); if(item!=null) appendPair(templatesBox,templates,false,item.optString("label"),item.optString("text")); } Button addTemplate=button("+ Добавить шаблон",false); content.addView(addTemplate,params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); addTemplate.setOnClickListener(v->{ if(templates.size()<30) appendPair(templatesBox,templates,false,"","");
  else toast("Не больше 30 шаблонов"); }); gap(content,22); content.addView(text("Напоминания",22,WHITE,true)); gap(content,8); content.addView(text("Через сколько минут без ответа отметить диалог.",13,MUTED,false)); gap(content,11); EditText reminder=field("Минуты",String.valueOf(settings.optInt("reminderMinutes",15)),InputType.TYPE_CLASS_NUMBER,5,false); content.addView(reminder,params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); gap(content,15); Button save=button("Сохранить настройки",true); content.addView(save,params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); gap(content,10); TextView error=text("",13,GREEN,false); content.addView(error); save.setOnClickListener(v->{ JSONObject payload; try{ int minutes=Integer.parseInt(reminder.getText().toString().trim()); if(minutes<1||minutes>1440) throw new NumberFormatException(); JSONArray rulePayload=pairs(rules,"question","answer"); if(enabled.isChecked()&&rulePayload.length()==0) throw new Exception("Добавьте хотя бы один вопрос и ответ"); payload=object("enabled",enabled.isChecked(),"rules",rulePayload,"templates",pairs(templates,"label","text"),"reminderMinutes",minutes); } catch(NumberFormatException e){ reminder.setError("Введите число от 1 до 1440"); reminder.requestFocus(); return; } catch(Exception e){ error.setTextColor(RED); error.setText(safeMessage(e)); toast(safeMessage(e)); return; } save.setEnabled(false); error.setTextColor(MUTED); error.setText("Сохраняем…"); io.execute(()->{ try { client.put("/v1/operator/settings",payload).getJSONObject("settings"); ui(()->{ if(api!=client||ticket!=screenTicket) return; save.setEnabled(true); error.setTextColor(GREEN); error.setText("Настройки сохранены"); toast("Настройки сохранены"); }); } catch(Exception e){ ui(()->{ if(api!=client||ticket!=screenTicket) return; save.setEnabled(true); error.setTextColor(RED); error.setText(safeMessage(e)); toast(safeMessage(e)); }); } }); }); }
  /**
   * Templates are fetched from the server on each use, and loadingTemplates stops a second fetch
   * while one is running. The chosen text replaces the current selection or is inserted at the
   * caret, which then moves past it. It is refused when the draft would exceed 4000 characters:
   * 3990 characters with 10 selected and a 25-character template gives 3990-10+25 = 4005.
   */
  private void chooseTemplate(){ ApiClient client=api; if(client==null||composer==null||loadingTemplates) return; int ticket=screenTicket; loadingTemplates=true; io.execute(()->{ try { JSONObject root=client.get("/v1/operator/settings"); JSONArray source=root.getJSONObject("settings").optJSONArray("templates"); ArrayList<String> labels=new ArrayList<>(); ArrayList<String> values=new ArrayList<>(); if(source!=null) for(int i=0;i<source.length();i++){ JSONObject item=source.optJSONObject(i); if(item!=null){ labels.add(item.optString("label")); values.add(item.optString("text")); } } ui(()->{ loadingTemplates=false; if(api!=client||ticket!=screenTicket||composer==null) return; if(labels.isEmpty()){ toast("Нет шаблонов. Добавьте их в настройках «Автоматизация»."); return; } new AlertDialog.Builder(this).setTitle("Вставить быстрый ответ").setItems(labels.toArray(new String[0]),(d,i)->{ if(composer==null||screenTicket!=ticket||api!=client) return; Editable value=composer.getText(); int start=Math.max(0,composer.getSelectionStart()); int end=Math.max(0,composer.getSelectionEnd()); int from=Math.min(start,end); int to=Math.max(start,end); int projected=value.length()-(to-from)+values.get(i).length(); if(projected>4000){ toast("Черновик не может быть длиннее 4000 символов"); return; } value.replace(from,to,values.get(i)); composer.requestFocus(); composer.setSelection(Math.min(value.length(),from+values.get(i).length())); }).setNegativeButton("Отмена",null).show(); }); } catch(Exception e){ ui(()->{ loadingTemplates=false; if(api!=client||ticket!=screenTicket) return; toast(safeMessage(e)); }); } }); }

  /**
   * The local variable body shadows the screen body field inside this method, so results render
   * into the column under the period buttons. The offset is the current UTC offset in minutes,
   * including daylight saving: UTC+3 gives 10800000/60000 = 180. A reply without newChats or
   * unansweredChats counts as a failure, and retry reloads the same period.
   */
  private void showAnalytics(int days){ if(api==null) return; clearScreen("analytics"); header("СТАТИСТИКА","← Назад",v->back()); LinearLayout content=scrollContent(); content.addView(text("Аналитика",28,WHITE,true)); gap(content,15); Button menuButton=button("Сайт: текущее подключение ▾",false); content.addView(menuButton,params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); gap(content,12); menuButton.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("Сайт для отчёта").setSingleChoiceItems(new String[]{menuButton.getText().toString().replace("Сайт: ","").replace(" ▾","")},0,(d,i)->d.dismiss()).setNegativeButton("Закрыть",null).show()); LinearLayout periods=row(); int[] values={1,7,30}; String[] labels={"Сегодня","7 дней","30 дней"}; for(int i=0;i<values.length;i++){ int value=values[i]; Button periodButton=button(labels[i],value==days); periodButton.setTextSize(12); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); if(i<values.length-1) p.rightMargin=dp(6); periods.addView(periodButton,p); periodButton.setOnClickListener(v->showAnalytics(value)); } content.addView(periods); gap(content,14); LinearLayout body=column(); content.addView(body); body.addView(text("Собираем статистику…",13,MUTED,false)); ApiClient client=api; int ticket=screenTicket; int offset=TimeZone.getDefault().getOffset(System.currentTimeMillis())/60000; io.execute(()->{ try { JSONObject result=client.get("/v1/operator/analytics?days="+days+"&tzOffsetMinutes="+offset); if(!result.has("newChats")||!result.has("unansweredChats")) throw new Exception("Сервер не вернул данные аналитики"); ui(()->{ if(api!=client||ticket!=screenTicket) return; renderAnalytics(body,menuButton,result); }); } catch(Exception e){ ui(()->{ if(api!=client||ticket!=screenTicket) return; body.removeAllViews(); body.addView(text(safeMessage(e),13,RED,false)); gap(body,10); Button retry=button("Повторить",false); body.addView(retry,params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); retry.setOnClickListener(v->showAnalytics(days)); }); } }); }
  /**
   * Draws one label and value row; the label takes the spare width so values line up on the right.
   */
  private void metric(LinearLayout target,String label,String value){ LinearLayout card=row(); card.setPadding(dp(15),dp(14),dp(15),dp(14)); card.setBackground(background(PANEL,14)); card.addView(text(label,13,WHITE,false),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); card.addView(text(value,19,GREEN,true)); LinearLayout.LayoutParams p=params(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); p.bottomMargin=dp(7); target.addView(card,p); }
  /**
   * Under a minute shows seconds, under an hour minutes and seconds, and beyond that hours and
   * minutes: 125 gives 2 мин 5 сек, and 3725 gives 1 ч 2 мин.
   */
  private static String duration(long seconds){ if(seconds<60) return seconds+" сек"; if(seconds<3600) return seconds/60+" мин "+(seconds%60)+" сек"; return seconds/3600+" ч "+((seconds%3600)/60)+" мин"; }
  /**
   * The site button shows siteId when present. The first-reply median shows a dash when null and
   * is clamped at zero otherwise. Missing counters read as 0. Unmatched questions are listed with
   * their counts, or replaced by a note when there are none.
   */
  private void renderAnalytics(LinearLayout body,Button menuButton,JSONObject result){ body.removeAllViews(); String site=result.optString("siteId"); if(!site.isEmpty()) menuButton.setText("Сайт: "+site+" ▾"); if(result.optBoolean("truncated")){ body.addView(text("Показано не больше 1000 недавних диалогов.",13,MUTED,false)); gap(body,9); } metric(body,"Новые чаты",String.valueOf(result.optInt("newChats"))); metric(body,"Без ответа оператора",String.valueOf(result.optInt("unansweredChats"))); metric(body,"Типичное время первого ответа",result.isNull("medianFirstReplySeconds")?"—":duration(Math.max(0,result.optLong("medianFirstReplySeconds")))); metric(body,"Автоответы",String.valueOf(result.optInt("botReplies"))); gap(body,10); body.addView(text("Исходы заявок",19,WHITE,true)); gap(body,9); metric(body,"Записался",String.valueOf(result.optInt("booked"))); metric(body,"Купил",String.valueOf(result.optInt("sold"))); metric(body,"Не дошёл",String.valueOf(result.optInt("noShow"))); gap(body,10); body.addView(text("Вопросы без совпадения",19,WHITE,true)); gap(body,9); JSONArray questions=result.optJSONArray("unmatchedQuestions"); if(questions==null||questions.length()==0) body.addView(text("За этот период таких вопросов нет.",13,MUTED,false)); else for(int i=0;i<questions.length();i++){ JSONObject item=questions.optJSONObject(i); if(item!=null) metric(body,item.optString("question"),String.valueOf(item.optInt("count"))); } gap(body,20); }
 }
