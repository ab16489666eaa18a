package com.weldenia.eventguest

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.weldenia.eventguest.api.Api
import com.weldenia.eventguest.api.Like
import com.weldenia.eventguest.api.Timeline
import com.weldenia.eventguest.api.executeForBody
import com.weldenia.eventguest.api.model.Event
import com.weldenia.eventguest.api.model.Message
import com.weldenia.eventguest.utils.alert
import com.weldenia.eventguest.utils.background.Background
import com.weldenia.eventguest.utils.background.Call
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.Sort
import kotlinx.android.synthetic.main.activity_main.*
import java.text.NumberFormat
import kotlin.properties.Delegates

class MainActivity : AppCompatActivity(), RealmChangeListener<RealmResults<Message>> {
  internal var realm: Realm by Delegates.notNull()
    private set
  private var messages: RealmResults<Message>? = null
  private var adapter: MessagesAdapter? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)

    // Associe le Toolbar
    setSupportActionBar(toolbar)

    // Realm : base de données locale
    realm = Realm.getDefaultInstance()
    // No stored Event means no invitation code has been entered yet.
    val event = realm.where(Event::class.java).findFirst()

    // Bouton d'écriture/envoi de message
    fab.setOnClickListener { addContentScreen() }

    // Tirer la liste vers le bas relance le chargement
    swipeRefresh.setOnRefreshListener { loadTimeline() }

    // On configure notre adapter. L'adapter sert à décrire comment dessiner chaque cellule.
    // Deux colonnes
    adapter = MessagesAdapter()
    // This gives two columns of cells with different heights, stacked vertically.
    recyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
    recyclerView.adapter = adapter
    messages = realm.where(Message::class.java)
        .equalTo("supprime", false)
        .findAllSorted("created", Sort.DESCENDING)
    // The adapter is already set above, so onChange can rely on it. Any insert, update or delete
    // in the stored messages redraws the grid.
    messages!!.addChangeListener(this)

    if (event == null) {
      // Si on n'a pas encore signé, on l'envoie sur l'écran de réservation qui permet de rentrer le code d'invitation
      val intent = Intent(this, LoginActivity::class.java)
      startActivityForResult(intent, REQUEST_EVENT)
    } else {
      // On affiche toutes les photos qui nous ont été envoyées
      loadTimeline()
    }
  }

  // Toolbar
  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.main, menu)
    return super.onCreateOptionsMenu(menu)
  }

  // Toolbar
  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    return if (item?.itemId == R.id.action_logout) {
      alert(message = R.string.ask_logout, positive = {
        realm.executeTransactionAsync(
            Realm.Transaction { r -> r?.deleteAll() },
            Realm.Transaction.OnSuccess {
              val intent = Intent(this, LoginActivity::class.java)
              startActivityForResult(intent, REQUEST_EVENT)
            })
      })
      true
    } else {
      super.onOptionsItemSelected(item)
    }
  }

  // Bouton d'écriture pour rédiger un nouveau message
  private fun addContentScreen() {
    val intent = Intent(this, AddContentActivity::class.java)
    startActivityForResult(intent, REQUEST_NEW_CONTENT)
  }

  // Deux écrans peuvent nous ramener ici
  // - Après avoir rédigé un message
  // - Après la réservation qui confirme qu'on est bien sur la liste des invités
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Retour de l'enregistrement de nouveau message.
    // On recharge les messages qui doit apparaître maintenant dans la liste.
    if (requestCode == REQUEST_NEW_CONTENT && resultCode == Activity.RESULT_OK) {
      loadTimeline()
    }
    // This check is separate from the one above. Any REQUEST_EVENT result other than OK finishes
    // the activity, because without an Event the timeline cannot load.
    if (requestCode == REQUEST_EVENT && resultCode == Activity.RESULT_OK) {
      // On a réservé, on charge les messages
      loadTimeline()
    } else if (requestCode == REQUEST_EVENT) {
      // On a annulé la réservation
      finish()
    }
  }

  // On est prévenu par Realm s'il y a une nouvelle entrée dans la liste
  override fun onChange(element: RealmResults<Message>?) {
    adapter!!.notifyDataSetChanged()
  }

  // On va récupérer les messages sur le serveur (avec Retrofit)
  private fun loadTimeline() {
    // On demande à Realm de nous donner les informations de l'évènement
    val event = realm.where(Event::class.java).findFirst()!!
    val titre: String
    val code: String

    event.let {
      // The event title and code are the arguments sent to the server. The event name is used only
      // for the screen title.
      titre = it.titre
      code = it.code
      setTitle(it.nom ?: getString(R.string.app_name))
    }

    // Background gère la tache en arrière plan (ici le téléchargement du json contenant les messages depuis le serveur)
    Background.withNetwork()

        .execute(object : Call<Timeline> {
          // Ceci est executé en arrière plan. Ne doit pas faire d'actions sur l'affichage.
          override fun call(): Timeline? {
            val api = Api.get()
            val messages = api.getMessages(titre, code)
            return messages?.executeForBody()
          }
        })

        // Une fois que c'est terminé, on récupère le résultat (ou l'exception retournée).
        // On peut agir sur l'affichage.
        .forCallback(object : Call.Callback<Timeline> {
          override fun onResult(result: Timeline?) {
            // Le chargement s'est bien terminé
            swipeRefresh.isRefreshing = false

            // On enregistre notre liste de messages dans la base de donnée Realm
            realm.executeTransaction({ r: Realm ->
              // Si l'on a trouvé des messages, on les stocke dans la base de donnée locale.
              // Cela peut être du texte ou des photos.
              // On filtre certains objects de la liste retournée :
              // ici on ne garde que les messages qui ont une image OU du texte
              if (result?.messages?.size != 0) {
                val list = result?.messages?.filter({ msg ->
                  msg.photo != null || !TextUtils.isEmpty(msg.texte)
                })

                // This merges by primary key, so reloading updates rows already stored instead of
                // adding duplicates.
                r.copyToRealmOrUpdate(list)
              }
            })

            // Realm met à jour la liste automatiquement
            recyclerView.adapter.notifyDataSetChanged()
          }

          override fun onError(exception: Exception) {
            // En cas de problème, on affiche ce qu'on avait déjà enregistré en local
            recyclerView.adapter.notifyDataSetChanged()

            // Si c'est la première ouverture, tout est à zéro. On affiche un petit message d'erreur
            errorLoadingTimeline(exception)
          }
        }).withTag(this)
  }

  private fun errorLoadingTimeline(exception: Exception) {
    Toast.makeText(this, R.string.error_loading_messages, Toast.LENGTH_SHORT).show()
    swipeRefresh.isRefreshing = false
    exception.printStackTrace()
  }

  /**
   * The listener is removed before the Realm it belongs to is closed. Loads and likes still
   * running are dropped, since their callbacks use that Realm.
   */
  override fun onDestroy() {
    Background.cancelTasksWithTag(this)
    if (messages != null) {
      messages!!.removeChangeListener(this)
    }

    // On ferme la connection à Realm
    realm.close()
    super.onDestroy()
  }

  // Fonction appelée quand on clique sur le petit bouton "♥"
  fun like(message: Message) {
    // Lecture dans la base de donnée locale via Realm si l'on a déjà liké cet objet
    // On clique qu'une fois
    val existingLike = realm.where(Like::class.java)
        .equalTo("id", message.id)
        .findFirst()

    if (existingLike == null) {
      // On n'a pas encore liké cet objet donc → mise à jour
      Background.withNetwork()

          .execute(object : Call<Message> {
            override fun call(): Message? {
              // Realm instances are tied to the thread that opened them, so this background call
              // opens its own instead of using the activity's.
              val realm = Realm.getDefaultInstance()
              val event = realm.where(Event::class.java).findFirst()!!
              val api = Api.get()

              // Envoi de l'information +1 like pour cet objet.
              // On retourne l'objet mis à jour (le nombre de like a changé)
              val call = api.likeMessage(event.titre, event.code, message.id)
              realm.close()
              return call?.executeForBody()
            }
          })

          // On met à jour l'affichage
          .forCallback(object : Call.Callback<Message> {
            override fun onResult(result: Message?) {
              // Statistiques de l'application
              Answers.getInstance().logCustom(CustomEvent("Like"))

              // On enregistre notre liste de messages dans la base de donnée Realm
              realm.executeTransaction({ r: Realm ->
                // On ajoute notre like dans realm
                val newLike = Like()
                newLike.id = message.id
                r.copyToRealm(newLike)

                // Realm met à jour la vue automatiquement
                r.copyToRealmOrUpdate(result)
              })
            }

            override fun onError(exception: Exception) {
              // A failed like also stops the pull-to-refresh indicator.
              swipeRefresh.isRefreshing = false
              exception.printStackTrace()
            }
          })
          .withTag(this)
    }
  }


  internal fun showMessage(message: Message) {
    val intent = Intent(this, DetailActivity::class.java)
    intent.putExtra(DetailActivity.EXTRA_MESSAGE_ID, message.id)
    startActivity(intent)
  }

  // Classe de gestion de recyclableViews réutilisation des cellules à la manière d'UITableView
  inner class MessagesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These two values must match between getItemViewType and onCreateViewHolder. Any type other
     * than typeText gets a photo cell.
     */
    private val typeText = 0
    private val typePhoto = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      return if (viewType == typeText) TextViewHolder.create(parent)
      else PictureViewHolder.create(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      val type = getItemViewType(position)
      val message = messages!![position]
      if (type == typeText) {
        val textViewHolder = holder as TextViewHolder
        textViewHolder.bind(message!!)
        holder.itemView.setOnClickListener { v -> showMessage(message) }
      } else {
        val pictureViewHolder = holder as PictureViewHolder
        pictureViewHolder.bind(message!!)
        holder.itemView.setOnClickListener { v -> showMessage(message) }
        // Only photo cells have the heart counter, so likes are possible only there.
        pictureViewHolder.favoriteCount.setOnClickListener { v ->
          // On a cliqué sur le petit bouton coeur
          val message = realm.copyFromRealm<Message>(message)
          like(message)
        }
      }
    }

    override fun getItemViewType(position: Int): Int {
      // A message with no photo is drawn as a text cell, even if it is a photo message whose photo
      // is missing.
      return if (messages!![position]!!.photo == null) typeText else typePhoto
    }

    override fun getItemCount(): Int {
      return messages!!.size
    }
  }

  // Classe de gestion de cellules de type texte
  protected class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val textView: TextView
    val card: CardView

    init {
      textView = itemView.findViewById<TextView>(R.id.textNote)
      card = itemView.findViewById<CardView>(R.id.card)

      // The font is loaded each time a text cell is created. createFromAsset throws if the asset
      // is missing.
      val font = Typeface.createFromAsset(itemView.context.assets, "fonts/PFDinTextPro-Medium.ttf")
      textView.typeface = font
    }

    fun bind(message: Message) {
      card.setCardBackgroundColor(message.getColor(textView.context))
      textView.text = message.texte
    }

    companion object {
      fun create(parent: ViewGroup): TextViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_item_text, parent, false)
        return TextViewHolder(view)
      }
    }
  }

  // Classe de gestion de cellules de type photo
  class PictureViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val imageView: ImageView
    val favoriteCount: TextView
    val textView: TextView
    val likeGradiant: View
    val loading: View

    init {
      imageView = itemView.findViewById<ImageView>(R.id.image)
      textView = itemView.findViewById<TextView>(android.R.id.text1)
      favoriteCount = itemView.findViewById<TextView>(R.id.count)
      likeGradiant = itemView.findViewById(R.id.like_gradiant)
      loading = itemView.findViewById(R.id.loading)
    }

    fun bind(message: Message) {
      // Cells are recycled, so the spinner and the heart gradient are reset before each new image
      // loads.
      loading.visibility = View.VISIBLE

      // On enlève le gradiant derrière le petit coeur
      likeGradiant.setBackgroundResource(0)

      // Librairie qui permet le chargement et la gestion d'images par urls
      Glide.with(itemView.context).load(message.photo?.complete_path).crossFade().listener(object : RequestListener<String, GlideDrawable> {
        override fun onException(e: Exception?, model: String?, target: Target<GlideDrawable>?, isFirstResource: Boolean): Boolean {
          // Affichage d'une erreur → on arrête de montrer la vue de chargement
          loading.visibility = View.GONE
          // Returning false lets Glide go on with its default handling. The spinner is hidden
          // whether the load fails or succeeds.
          return false
        }

        override fun onResourceReady(resource: GlideDrawable?, model: String?, target: Target<GlideDrawable>?, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
          // On affiche le gradiant derrière le petit coeur
          loading.visibility = View.GONE
          likeGradiant.setBackgroundResource(R.drawable.gradient_like)
          return false
        }
      }).into(imageView)

      // S'il y a un texte on l'affiche
      textView.visibility = if (TextUtils.isEmpty(message.texte)) View.GONE else View.VISIBLE
      textView.text = message.texte

      // Mise a jour du nombre de like
      favoriteCount.text = NumberFormat.getNumberInstance().format(message.coeur.toLong())
    }

    companion object {
      fun create(parent: ViewGroup): PictureViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_item_picture, parent, false)
        return PictureViewHolder(view)
      }
    }
  }

  companion object {
    /**
     * These codes tell the two result sources apart in onActivityResult, so they must stay
     * different.
     */
    internal const val REQUEST_EVENT = 289
    private const val REQUEST_NEW_CONTENT = 72
  }
}
