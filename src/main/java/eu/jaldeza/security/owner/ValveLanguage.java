/*
 * Translates user-visible strings between English and Estonian, using the English wording as the
 * lookup key. A static initializer fills two tables through add(): one from English to Estonian
 * and one from Estonian back to English. text() reads a boolean from the private "valve_language"
 * preferences on every call to choose a direction, and toggle() flips that boolean. In Estonian
 * mode, text() tries an exact match first, then rewrites embedded recording-status sentences, then
 * runs an ordered chain of regex and prefix/suffix rules for composed messages; in English mode it
 * only reverses fixed phrases. translate() walks a view tree and passes each TextView's text and
 * hint, and every view's content description, through text().
 */
package eu.jaldeza.security.owner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Static-only holder: the private constructor blocks instances, the two maps are filled once
 * during class initialization and only read afterwards, and the current language is never cached
 * here, so each lookup sees the preference as it is stored at that moment.
 */
public final class ValveLanguage {

    /**
     * English phrase to Estonian phrase. When the same English key is added twice the later add()
     * overwrites the earlier one; for example "Reconnecting…" is added with "Ühenduse taastamine…"
     * and later with "Taasühendamine…", so lookups return "Taasühendamine…".
     */
    private static final Map<String, String> ET = new HashMap<>();
    /**
     * Estonian phrase back to English, used when English is selected so text that was already
     * shown in Estonian can be restored. add() uses putIfAbsent here, so when several English keys
     * share one Estonian value the first one added wins: "Proovi uuesti" is the value for both
     * "Retry" and "Try again", and reverses to "Retry".
     */
    private static final Map<String, String> EN = new HashMap<>();

    static {
        // Every add() writes both tables, so the order of entries decides the duplicate cases
        // described on the maps. Keys are matched as whole strings, character for character,
        // including the "·" separator, the single "…" ellipsis character and curly apostrophes;
        // "Connecting..." with three dots would not match "Connecting…".
        add("Permissions", "Load");
        add("Everything Valve needs is allowed", "Kõik Valvele vajalik on lubatud");
        add("Some permissions are missing", "Mõned load puuduvad");
        add("Enable alarm flashlight", "Luba häire ajal taskulamp");
        add("Allow camera access for the flashlight", "Luba taskulambi jaoks kaamera kasutamine");
        add("Mute flashing", "Vaigista vilkumine");
        add("Mute sound", "Vaigista heli");
        add("Stop alarm on this phone", "Peata häire selles telefonis");
        add("No GPS fix", "GPS-asukoht puudub");
        add("GPS fix age", "GPS-asukoha vanus");
        add("Copy MGRS", "Kopeeri MGRS");
        add("Open map", "Ava kaart");
        add("No map app available", "Kaardirakendus puudub");
        add("New Bluetooth device nearby", "Läheduses on uus Bluetooth-seade");
        add("Scan Bluetooth", "Skanni Bluetooth");

        // Live matrix captions. As with every other entry, a caption built with a count or name
        // appended will not hit these exact keys; only the composed forms handled by the pattern
        // rules in text() are translated.
        add("Camera matrix", "Kaamerate ruudustik");
        add("Preview only · no live session", "Eelvaade · otseühendust pole");
        add("Choose Andur feeds for simultaneous live view", "Vali samaaegseks otsevaateks Anduri kaamerad");
        add("Choose camera feeds · max 4", "Vali kaamerad · kuni 4");
        add("Andur camera", "Anduri kaamera");
        add("Choose no more than four feeds.", "Valida saab kuni neli kaamerat.");
        add("Choose at least one feed.", "Vali vähemalt üks kaamera.");
        add("Open matrix", "Ava ruudustik");
        add("Tap a feed for full live view. Audio and talk are available there.",
                "Täisekraanvaate avamiseks puuduta pilti. Heli ja kõne on seal saadaval.");
        add("Waiting to connect…", "Ühenduse ootel…");
        add("Unavailable · tap to retry", "Pole saadaval · puuduta uuesti proovimiseks");
        add("Connected · Waiting for video", "Ühendatud · videopildi ootel");
        add("Unavailable · video frame timed out · tap to retry",
                "Pole saadaval · videopilt ei saabunud · puuduta uuesti proovimiseks");
        add("Connecting…", "Ühendamine…");
        add("Live · audio off in matrix", "Otsevaade · ruudustikus heli puudub");
        add("Live · tap for full view", "Otsevaade · puuduta täisekraaniks");

        // The entries beginning "Recording stopped because " and "Recording reached its maximum "
        // are used twice: as exact keys, and as fragments that the loop in text() replaces inside
        // longer messages. Rewording one of them in a way that drops that prefix removes it from
        // the in-place replacement.
        add("Start recording", "Alusta salvestamist");
        add("Stop recording", "Lõpeta salvestamine");
        add("Recording is off", "Salvestamine on välja lülitatud");
        add("Waiting for a live video frame to enable recording",
                "Salvestamise lubamiseks oota otsevideopilti");
        add("Start incident video recording", "Alusta juhtumi videosalvestust");
        add("Stop incident video recording", "Lõpeta juhtumi videosalvestus");
        add("Recording request could not be prepared", "Salvestuspäringut ei saanud ette valmistada");
        add("Checking recording status…", "Salvestuse oleku kontrollimine…");
        add("Recording reached its maximum duration and was finalized.",
                "Salvestus jõudis maksimaalse kestuseni ja lõpetati.");
        add("Recording stopped because Andur is low on storage.",
                "Salvestamine peatati, sest Anduri salvestusruum hakkab otsa saama.");
        add("Recording stopped because Andur reached a severe thermal state.",
                "Salvestamine peatati, sest Andur kuumenes liigselt.");
        add("Recording stopped because the live camera session ended.",
                "Salvestamine peatati, sest otsekaamera seanss lõppes.");
        add("Recording stopped because Andur camera permission was revoked.",
                "Salvestamine peatati, sest Anduri kaameraluba tühistati.");
        add("Recording stopped because the camera source changed.",
                "Salvestamine peatati, sest kaamera allikas muutus.");
        add("Recording failed because the video encoder reported an error.",
                "Salvestamine ebaõnnestus videokodeerija vea tõttu.");
        // This sentence is also hard-coded in text(), which replaces it inside longer messages.
        // That step fetches the translation with ET.get on the same literal, so the key here and
        // the literal there must stay identical.
        add("Recording evidence is saved on Andur; upload is pending.",
                "Videosalvestis on Anduris alles; üleslaadimine on ootel.");
        add("Recording status could not be saved on this phone; recording was not started.",
                "Salvestuse olekut ei saanud sellesse telefoni salvestada; salvestamist ei alustatud.");
        add("Andur did not accept the recording request", "Andur ei võtnud salvestuspäringut vastu");
        add("Starting recording…", "Salvestamise alustamine…");
        add("Stopping recording…", "Salvestamise lõpetamine…");
        add("Recording on Andur · checking actual quality",
                "Salvestamine Anduris · tegeliku kvaliteedi kontrollimine");
        add("Saved on Andur · upload pending", "Anduris salvestatud · üleslaadimine ootel");
        add("Andur could not complete the recording request",
                "Andur ei saanud salvestuspäringut täita");

        add("Retry upload", "Proovi üleslaadimist uuesti");
        add("Retry evidence upload from Andur", "Proovi Andurist tõendi üleslaadimist uuesti");
        add("Requesting upload retry from Andur…", "Andurilt küsitakse üleslaadimise kordamist…");
        add("Andur did not accept the upload retry", "Andur ei võtnud üleslaadimise kordamist vastu");
        add("Upload retry queued on Andur", "Anduris lisati üleslaadimine kordusjärjekorda");
        add("Previous recording status is unknown. Check Andur before starting another recording.",
                "Eelmise salvestuse olek pole teada. Enne uut salvestust kontrolli Andurit.");
        add("Previous recording is saved on Andur; upload status is not confirmed.",
                "Eelmine salvestus on Anduris; üleslaadimise olek pole kinnitatud.");
        add("Andur restarted before the video was finalized. No complete video was saved.",
                "Andur taaskäivitus enne video lõpetamist. Terviklikku videot ei salvestatud.");
        add("Andur restarted before upload metadata was saved. The finalized video remains on Andur, but upload was not confirmed.",
                "Andur taaskäivitus enne üleslaadimise andmete salvestamist. Lõpetatud video on Anduris alles, kuid üleslaadimine pole kinnitatud.");
        add("Andur is still recording this incident.", "Andur salvestab seda juhtumit endiselt.");
        add("Recording is still active on Andur", "Anduris salvestamine veel käib");
        add("Valve confirmed video upload completion",
                "Valve kinnitas video üleslaadimise lõpetamist");
        add("Live ended · Andur is finalizing the recording. Upload remains pending.",
                "Otsevaade lõppes · Andur lõpetab salvestist. Üleslaadimine on ootel.");
        add("Live ended · asking Andur to stop and finalize the recording…",
                "Otsevaade lõppes · palun Anduril salvestamine peatada ja vormistada…");
        add("Live ended · recording status is unknown. Check Andur.",
                "Otsevaade lõppes · salvestise olek pole teada. Kontrolli Andurit.");
        add("Live ended · stop was not confirmed. Recording may remain on Andur.",
                "Otsevaade lõppes · peatamist ei kinnitatud. Salvestamine võib Anduris jätkuda.");
        add("Close feed", "Sulge kaamera");
        add("Phone warm · recognition rate reduced", "Telefon on soe · tuvastamise sagedust vähendati");
        add("Phone hot · detection rate reduced", "Telefon on kuum · tuvastamise sagedust vähendati");
        add("Cooling phone · monitoring temporarily stopped",
                "Telefon jahtub · jälgimine on ajutiselt peatatud");
        add("Keep the phone cool and out of direct sunlight.",
                "Hoia telefon jahedas ja eemal otsesest päikesevalgusest.");
        add("Notifications", "Teavitused");
        add("Notifications are blocked", "Teavitused on blokeeritud");
        add("Allow security alerts on this phone", "Luba selles telefonis turvahäired");
        add("Allowed by Android", "Androidis lubatud");
        add("Blocked by Android", "Androidis blokeeritud");
        add("Allow security alerts", "Luba turvahäired");
        add("Valve needs notification permission to warn you when Andur detects an event.",
                "Valve vajab teavituste luba, et hoiatada sind Anduri tuvastatud sündmuse eest.");

        add("Event is no longer available", "Sündmus pole enam saadaval");
        add("Incident video", "Juhtumi video");
        add("Loading video evidence…", "Juhtumi video laadimine…");
        add("Video evidence is ready.", "Juhtumi video on valmis.");
        add("Video uploaded · available in event history", "Video on üles laaditud · saadaval sündmuse ajaloos");
        // A lowercase identifier-style key rather than an English sentence. In Estonian mode it
        // becomes a full sentence. In English mode, text() returns "owner_stopped" unchanged,
        // because only the Estonian value maps back to it.
        add("owner_stopped", "Omanik peatas salvestamise");
        add("No video evidence is available for this event.", "Selle sündmuse kohta pole videotõendit.");
        add("Video evidence is unavailable offline.", "Võrguühenduseta pole videotõend saadaval.");
        add("Could not load video evidence.", "Videotõendit ei saanud laadida.");
        add("Could not download video evidence.", "Videotõendit ei saanud alla laadida.");
        add("Downloading video…", "Video allalaadimine…");
        add("Video downloaded and verified.", "Video laaditi alla ja kontrolliti.");
        add("Play video", "Esita video");
        add("Recording details were not supplied.", "Salvestise andmeid pole lisatud.");
        add("Preparing video…", "Video ettevalmistamine…");
        add("Playing verified video from this device.", "Esitatakse kontrollitud videot sellest seadmest.");
        add("Video playback failed.", "Video esitamine ebaõnnestus.");

        add("Mark as reviewed", "Märgi vaadatuks");
        add("Reviewed", "Vaadatud");
        add("Marked as reviewed. Event and images remain in history.",
                "Märgitud vaadatuks. Sündmus ja pildid jäävad ajalukku.");
        add("Reviewing keeps the event and images in history. Protection is unchanged.",
                "Vaadatuks märkimisel jäävad sündmus ja pildid ajalukku. Valve olek ei muutu.");
        add("Could not update event", "Sündmust ei saanud uuendada");
        add("Hide controls", "Peida nupud");
        add("Tap image to show controls", "Nuppude näitamiseks puuduta pilti");
        add("Pinch to zoom · tap image to hide controls",
                "Suurendamiseks näpista · nuppude peitmiseks puuduta pilti");
        add("Loading image…", "Pildi laadimine…");
        add("Image unavailable", "Pilt pole saadaval");
        add("Open latest evidence", "Ava uusim tõend");
        // "Retry" is added again further down with the same Estonian value, so the second put
        // changes nothing in ET, and the reverse entry keeps this first pairing.
        add("Retry", "Proovi uuesti");
        // Lowercase fragment. It is translated only when a caller passes exactly "images" on its
        // own, because no rule in text() looks for it inside a longer string.
        add("images", "pilti");
        add("Working…", "Töötlemine…");
        add("Live session unavailable · retry live view",
                "Otseühendus pole saadaval · proovi uuesti");
        // The duration is part of the key itself. Source text with any other number of seconds
        // misses this entry, matches no rule, and is returned in English.
        add("Andur did not connect within 35 seconds",
                "Andur ei ühendunud 35 sekundi jooksul");
        add("Signaling failed · retry live view",
                "Ühenduse loomine ebaõnnestus · proovi uuesti");
        add("Camera switched", "Kaamera vahetati");
        add("Camera", "Kaamera");
        // The whole string, including the dash placeholder, must match. A "Camera · " followed by
        // a real camera name falls through every rule and stays English.
        add("Camera · —", "Kaamera · —");
        add("Choose camera channel", "Vali kaamera vaade");
        add("Front camera", "Esikaamera");
        add("Back camera", "Tagakaamera");
        add("Switching camera…", "Kaamera vahetamine…");
        add("Camera controls are reconnecting…", "Kaamera juhtimise ühendus taastub…");
        add("Camera request could not be sent · retry",
                "Kaamera päringut ei saanud saata · proovi uuesti");
        add("Camera is not available on Andur", "See kaamera pole Anduris saadaval");
        add("Another camera switch is in progress", "Teine kaamera vahetus on pooleli");
        add("Andur switched to a different camera", "Andur lülitus teisele kaamerale");
        add("Camera switch failed", "Kaamera vahetamine ebaõnnestus");
        add("Camera confirmation did not match the selected channel",
                "Kaamera kinnitus ei vastanud valitud kanalile");
        add("No fresh camera frame arrived", "Uut kaamerapilti ei saabunud");
        add("Andur camera channels could not be read", "Anduri kaameraid ei saanud tuvastada");
        add("Camera switch timed out · current camera unchanged",
                "Kaamera vahetus aegus · praegune kaamera jäi samaks");
        add("Andur cannot use its microphone.", "Andur ei saa mikrofoni kasutada.");
        add("Check microphone", "Kontrolli mikrofoni");
        add("Waiting for evidence images…", "Tõendipiltide ootel…");
        add("No evidence images have arrived yet. This event stays available in history.",
                "Tõendipilte pole veel saabunud. Sündmus jääb ajalukku alles.");
        add("Retry live view", "Proovi otsevaadet uuesti");
        add("Live video unavailable · showing latest snapshot",
                "Otsevideo pole saadaval · näitan viimast pilti");
        add("No camera · audio is connected", "Kaamerat pole · heli töötab");
        add("No video frame · audio is connected", "Videopilti ei saabunud · heli töötab");
        // Matches only a value that is exactly "Live". Longer strings beginning with "Live view "
        // go to the prefix rules in text() instead.
        add("Live", "Otsevideo töötab");
        add("Live view continues without microphone access",
                "Otsevaade töötab ka ilma mikrofoni loata");
        add("Microphone ready. Hold Talk to speak.",
                "Mikrofon on valmis. Rääkimiseks hoia nuppu all.");
        // This Estonian value is overwritten in ET by a later add() for the same key. It still
        // gets its own reverse entry, so either Estonian form maps back to "Reconnecting…".
        add("Reconnecting…", "Ühenduse taastamine…");

        add("Home", "Kodu");
        add("Settings", "Seaded");

        add("Back", "Tagasi");
        add("Andur Sensor", "Andur");
        add("My property", "Minu kodu");
        add("Back to Home", "Tagasi avalehele");
        add("Change", "Muuda");
        add("Open", "Ava");

        add("Add", "Lisa");
        add("Close", "Sulge");
        add("Done", "Valmis");
        add("Cancel", "Tühista");
        add("Save", "Salvesta");
        add("Unsave", "Eemalda salvestatutest");
        add("Retry", "Proovi uuesti");
        add("Keep evidence", "Hoia tõend alles");
        add("Remove from kept", "Eemalda alleshoitutest");
        add("Kept evidence", "Alleshoitud tõendid");
        add("No kept evidence yet.", "Alleshoitud tõendeid veel pole.");
        add("Kept evidence does not expire automatically.", "Alleshoitud tõend ei aegu automaatselt.");
        add("Check live", "Kontrolli otsevaadet");
        add("Export evidence", "Ekspordi tõend");
        add("Delete event", "Kustuta sündmus");
        add("Delete this event?", "Kas kustutada see sündmus?");
        add("This permanently deletes the event and every evidence image from Valve.",
                "See kustutab sündmuse ja kõik tõendipildid Valvest jäädavalt.");
        add("Delete", "Kustuta");
        add("Event deleted", "Sündmus kustutati");
        add("Clear history", "Tühjenda ajalugu");
        add("Clear this Andur’s history?", "Kas tühjendada selle Anduri ajalugu?");
        add("This permanently deletes every event and image that is not kept. Kept evidence will remain.",
                "See kustutab jäädavalt kõik sündmused ja pildid, mida pole alles hoitud. Alleshoitud tõendid säilivad.");
        add("Could not clear history", "Ajalugu ei saanud tühjendada");
        add("History cleared", "Ajalugu tühjendati");
        add("Nothing to clear", "Pole midagi kustutada");
        add("Some events could not be deleted safely. Try again.",
                "Mõnda sündmust ei saanud turvaliselt kustutada. Proovi uuesti.");
        add("More options", "Rohkem valikuid");
        add("Could not delete event", "Sündmust ei saanud kustutada");
        add("Choose where to save the evidence image", "Vali, kuhu tõendipilt salvestada");
        add("Evidence image exported", "Tõendipilt eksporditi");
        add("Could not export image", "Pilti ei saanud eksportida");
        add("Retry connection", "Proovi uuesti ühendada");
        add("Continue", "Jätka");
        add("Check", "Kontrolli");

        // The two spaces before "›" are part of the key; a single space would miss this entry. The
        // same holds for "Open  ›", "Review what happened  ›" and the "new  ›" regex in text().
        add("Check  ›", "Kontrolli  ›");
        add("Check again", "Kontrolli uuesti");
        add("Buy", "Osta");
        add("Restore", "Taasta");
        add("System working", "Süsteem töötab");
        add("Learning", "Õppimine");
        add("Needs attention", "Vajab tähelepanu");
        add("Monitoring needs attention", "Jälgimine vajab tähelepanu");
        add("Offline", "Pole võrgus");

        add("Online", "Võrgus");
        add("Disarmed", "Valvest maas");
        add("ALARM", "HÄIRE");
        add("Arm", "Pane Andur valvele");
        add("Disarm", "Võta valvest maha");
        add("No movement or sound alerts will be sent.",
                "Liikumis- ega helihäireid ei saadeta.");
        add("Pause protection?", "Kas peatada kaitse?");
        add("Pause protection", "Peata kaitse");
        add("No movement or sound alerts will be sent until protection is started again.",
                "Liikumis- ega helihäireid ei saadeta enne, kui kaitse uuesti käivitatakse.");
        add("Protection is off", "Kaitse on välja lülitatud");
        add("Start protection + live", "Käivita kaitse + otsevideo");
        add("This Andur cannot send movement or sound alerts while protection is off. Start protection before opening live video.",
                "See Andur ei saa väljalülitatud kaitsega liikumis- ega helihäireid saata. Käivita kaitse enne otsevideo avamist.");
        add("Motion alerts pause during live video and resume when you close it.",
                "Liikumishäired peatuvad otsevideo ajal ja jätkuvad selle sulgemisel.");
        add("Starting Valve…", "Valve käivitub…");
        add("Could not connect", "Ühendamine ebaõnnestus");
        add("Valve could not connect securely.", "Valve ei saanud turvalist ühendust luua.");
        add("Updating…", "Värskendamine…");
        add("Valve could not update this property.", "Valve ei saanud selle kodu andmeid värskendada.");
        add("Secure connection · Background alarms on", "Turvaline ühendus · taustahäired on sees");
        add("Secure connection · Enabling background alarms…", "Turvaline ühendus · taustahäirete lubamine…");
        add("No property is connected yet.", "Ühtegi kodu pole veel ühendatud.");
        add("Preparing your secure overview…", "Turvalise ülevaate ettevalmistamine…");

        add("Get started", "Alustamine");
        add("Set up your first Andur", "Seadista esimene Andur");
        add("Valve", "Valve");
        add("Valve security", "Valve turvalisus");
        add("Protect this Home", "Kaitse seda kodu");
        add("Use a spare Android phone as Andur", "Kasuta varutelefoni Andurina");
        add("Andur stays here and watches for activity. Valve stays with you and receives the alerts.",
                "Andur jääb siia tegevust jälgima. Valve on sinuga ja võtab häired vastu.");
        add("Install and activate Andur on the spare phone.",
                "Paigalda ja aktiveeri Andur varutelefonis.");
        add("Tap below, then scan the pairing code with Andur.",
                "Puuduta allolevat nuppu ja skanni sidumiskood Anduriga.");
        add("Pair Andur", "Seo Andur");
        add("Usually takes about two minutes", "Tavaliselt kulub umbes kaks minutit");
        add("Your Andur devices", "Sinu Anduri seadmed");
        add("System working.", "Süsteem töötab.");
        add("All systems normal.", "Kõik on normaalne.");
        add("Everything is working.", "Kõik töötab.");
        add("Andur is learning what is normal here.",
                "Andur õpib selle koha tavapärast keskkonda.");
        add("Set up Andur to protect Home.", "Kodu kaitsmiseks seadista Andur.");
        add("Andur is offline.", "Andur pole võrgus.");
        add("Protection is paused.", "Kaitse on peatatud.");
        add("Andur needs power.", "Andur vajab toidet.");
        add("Andur cannot use its camera.", "Andur ei saa kaamerat kasutada.");

        add("Add another Andur", "Lisa veel üks Andur");
        add("Connect another spare Android phone",
                "Ühenda veel üks Androidi varutelefon");
        add("Add Andur", "Lisa Andur");
        add("Open Andur to reconnect", "Ühenduse taastamiseks ava Andur");
        add("No recent activity", "Hiljutist tegevust pole");
        add("Open  ›", "Ava  ›");
        add("Device unavailable", "Seade pole saadaval");
        add("This Andur is no longer paired with Valve.",
                "See Andur pole enam Valvega seotud.");
        add("Live video + talk", "Otsevideo + kõne");
        add("Take photo", "Tee foto");
        add("Respond", "Reageeri");
        add("Sound or speak", "Heli või kõne");
        add("Device settings", "Seadme seaded");
        add("Camera, motion and alert options", "Kaamera-, liikumis- ja häirevalikud");
        add("Remove Andur", "Eemalda Andur");
        add("Remove Andur?", "Kas eemaldada Andur?");
        add("Could not remove Andur", "Andurit ei saanud eemaldada");
        add("Only the Home owner can remove Andur devices",
                "Andureid saab eemaldada ainult kodu omanik");
        add("Stops this phone from connecting. Existing events and evidence stay in Valve.",
                "Peatab selle telefoni ühenduse. Olemasolevad sündmused ja tõendid jäävad Valvesse alles.");
        add("This immediately stops the Andur phone from connecting. Existing events and kept evidence remain in Valve.",
                "See peatab kohe Anduri telefoni ühenduse. Olemasolevad sündmused ja alleshoitud tõendid jäävad Valvesse.");
        add("Andur removed. Existing evidence was kept.",
                "Andur eemaldati. Olemasolevad tõendid jäid alles.");
        add("No activity matches this filter.", "Ükski tegevus ei vasta sellele filtrile.");

        add("Recent events", "Viimased sündmused");
        add("Loading recent events…", "Sündmuste laadimine…");
        add("No events yet.", "Sündmusi pole veel.");
        add("Alarm detected", "Tuvastati häire");
        add("Review what happened  ›", "Vaata, mis juhtus  ›");
        add("Activity", "Tegevus");
        add("All", "Kõik");
        add("Security", "Turvalisus");
        add("Sound", "Heli");
        add("Saved", "Salvestatud");
        add("Event evidence", "Sündmuse tõend");

        add("Andur devices", "Anduri seadmed");
        add("App", "Rakendus");
        add("Language", "Keel");
        // Both language names map to themselves in both tables, so a language picker shows the
        // same labels whichever language is selected.
        add("English", "English");
        add("Eesti", "Eesti");
        add("Andur activation", "Anduri aktiveerimine");
        add("€1 once · secure checkout · no subscription", "Ühekordne €1 · turvaline makse · püsitasuta");
        add("Valve update", "Valve uuendus");
        add("About", "Teave");
        add("Alerts", "Häired");
        add("Privacy", "Privaatsus");
        add("Valve shows one notification for new activity. Open the relevant Andur to review everything else.",
                "Valve näitab uue tegevuse kohta ühe teavituse. Ülejäänu vaatamiseks ava vastav Andur.");
        add("Detection runs on Andur. Valve receives only security events and the evidence enabled in your settings.",
                "Tuvastus töötab Anduris. Valve saab ainult turvasündmused ja seadetes lubatud tõendid.");
        add("Connected to valvehq.eu", "Ühendatud serveriga valvehq.eu");
        add("Buy activation · €1", "Osta aktiveerimine · €1");
        add("Restore Google Play purchase", "Taasta Google Play ost");
        add("Google Play is not available.", "Google Play pole saadaval.");
        add("Google Play purchases are not available.", "Google Play ostud pole saadaval.");
        add("Andur activation is not configured in Google Play.", "Anduri aktiveerimine pole Google Plays seadistatud.");
        add("No Andur purchase found.", "Anduri ostu ei leitud.");
        add("Andur purchase restored.", "Anduri ost taastati.");
        add("Purchased. Verifying Andur activation…", "Ost tehtud. Anduri aktiveerimise kontrollimine…");
        add("Could not confirm the command", "Käsu kinnitamine ebaõnnestus");
        add("Settings updated", "Seaded uuendatud");
        add("Sensor did not confirm the command", "Andur ei kinnitanud käsku");
        add("Andur did not confirm the command before it expired",
                "Andur ei kinnitanud käsku enne selle aegumist");
        add("SENDING…", "SAATMINE…");
        add("WORKING…", "TÖÖS…");
        add("DONE", "VALMIS");

        add("Andur name", "Anduri nimi");
        add("For example Front door", "Näiteks väliuks");
        add("Motion detection", "Liikumise tuvastamine");
        add("Attach an event photo", "Lisa sündmusele foto");
        add("Motion zone", "Liikumisala");
        add("Whole view", "Kogu vaade");
        add("Centre", "Keskosa");
        add("Left side", "Vasak pool");
        add("Right side", "Parem pool");
        add("Photo and motion camera", "Foto- ja liikumiskaamera");
        // Repeats an earlier key with the same Estonian value, so neither table changes. The same
        // is true of "Front camera" just below.
        add("Back camera", "Tagakaamera");
        add("Front camera", "Esikaamera");
        add("Battery", "Aku");
        add("Alert sensitivity", "Häire tundlikkus");
        add("Low — fewer alerts", "Madal — vähem häireid");
        add("Balanced", "Tasakaalus");
        add("High — more alerts", "Kõrge — rohkem häireid");
        add("Similar-event cooldown", "Sarnaste sündmuste paus");
        add("30 seconds", "30 sekundit");
        add("1 minute", "1 minut");
        add("2 minutes", "2 minutit");
        add("5 minutes", "5 minutit");
        add("Similar alerts are grouped for five minutes.",
                "Sarnased häired rühmitatakse viieks minutiks.");
        add("The same alert is grouped for one minute.",
                "Sama häire rühmitatakse üheks minutiks.");
        add("Valve analyses motion locally. It does not continuously upload video.",
                "Valve analüüsib liikumist kohapeal ega laadi videot pidevalt üles.");
        add("Andur renamed. Open it before changing detection settings.",
                "Andur nimetati ümber. Tuvastusseadete muutmiseks ava Andur.");
        add("Could not prepare settings", "Seadete ettevalmistamine ebaõnnestus");

        add("Speak a quick reply", "Esita kiirvastus");
        add("Play dog barking — 15 seconds", "Esita koera haukumist — 15 sekundit");
        add("Sound warning siren — 30 seconds", "Käivita hoiatussireen — 30 sekundit");
        add("Stop siren or barking", "Peata sireen või haukumine");
        add("Restart microphone monitoring", "Taaskäivita mikrofoni jälgimine");
        add("Learn this location again", "Õpi seda asukohta uuesti");
        add("Play dog barking?", "Kas esitada koera haukumist?");
        add("Andur will play dog barking through its speaker for 15 seconds, then resume monitoring.",
                "Andur esitab kõlarist 15 sekundit koera haukumist ja jätkab seejärel jälgimist.");
        add("Play barking", "Esita haukumist");
        add("Sound warning siren?", "Kas käivitada hoiatussireen?");
        add("Andur will play a loud warning for up to 30 seconds. Use only when appropriate.",
                "Andur esitab kuni 30 sekundit valju hoiatust. Kasuta seda ainult sobivas olukorras.");
        add("Sound siren", "Käivita sireen");
        add("Restart microphone monitoring?", "Kas taaskäivitada mikrofoni jälgimine?");
        add("Use this only if Andur says monitoring stopped or the microphone appears stuck. It restarts listening; it does not restart the phone.",
                "Kasuta seda ainult siis, kui Andur ütleb, et jälgimine peatus või mikrofon ei tööta. See taaskäivitab kuulamise, mitte telefoni.");
        add("Restart listening", "Taaskäivita kuulamine");
        add("Learn this location again?", "Kas õppida seda asukohta uuesti?");
        add("Andur will spend about five minutes learning the usual background sound here. Sound alerts are paused during learning. Use this after moving the phone or when the normal environment changes.",
                "Andur õpib umbes viis minutit selle koha tavapärast taustaheli. Õppimise ajal on helihäired peatatud. Kasuta seda pärast telefoni liigutamist või keskkonna muutumist.");
        add("Start learning", "Alusta õppimist");
        add("Please leave the package safely", "Palun jätke pakk turvaliselt");
        add("No one is available", "Kedagi pole kohal");
        add("Please identify yourself", "Palun tutvustage ennast");
        add("This property is monitored", "Seda kinnistut jälgitakse");

        add("Quick reply", "Kiirvastus");
        add("Saved event", "Salvestatud sündmus");
        add("Security event", "Turvasündmus");
        add("Event image. Tap to open full screen.", "Sündmuse pilt. Täisekraanil avamiseks puuduta.");
        add("Marker", "Märgis");
        add("Show marker", "Näita märgist");
        add("Hide marker", "Peida märgis");
        add("Previous image", "Eelmine pilt");
        add("Next image", "Järgmine pilt");
        add("Could not load image", "Pilti ei saanud laadida");
        add("Tap image to open and zoom.", "Pildi avamiseks ja suurendamiseks puuduta seda.");
        // Short fragments are matched only as whole values. A caller that builds something like a
        // count followed by "s before" has to translate the fragment on its own before joining,
        // because the joined string matches nothing.
        add("trigger", "tuvastushetk");
        add("s before", "s enne");
        add("s after", "s pärast");
        add("Full-screen event image. Pinch or double-tap to zoom.",
                "Sündmuse pilt täisekraanil. Suurendamiseks näpista või puuduta kaks korda.");
        add("Pinch or double-tap to zoom · drag to move",
                "Suurenda näpistades või topeltpuudutusega · liigutamiseks lohista");
        add("Hide detection area", "Peida tuvastusala");
        add("Show detection area", "Näita tuvastusala");
        add("Event removed from saved", "Sündmus eemaldati alleshoitutest");
        add("Event saved", "Tõend jäeti alles");
        add("Add a property to your account first.", "Lisa esmalt kodu.");
        add("＋ New property", "＋ Uus kodu");
        add("Property name", "Kodu nimi");
        add("Andur name, for example Front porch", "Anduri nimi, näiteks veranda");
        add("Porch", "Veranda");
        add("On the phone running Andur, choose Pair with Valve and scan this code. Testing both apps on one phone? Copy the code below and paste it into Andur.",
                "Vali Anduri telefonis „Seo Valvega” ja skanni see kood. Kui testid mõlemat rakendust ühes telefonis, kopeeri allolev kood Andurisse.");
        add("Copy pairing code", "Kopeeri sidumiskood");
        add("Valve pairing code", "Valve sidumiskood");
        add("Pairing code copied", "Sidumiskood kopeeritud");
        add("Could not create QR code", "QR-koodi loomine ebaõnnestus");

        add("Checking…", "Kontrollimine…");
        add("Downloading…", "Allalaadimine…");
        add("Installing…", "Paigaldamine…");
        add("An update check is already running.", "Uuenduste kontroll juba töötab.");
        add("Permission granted. Complete the Android install prompt.",
                "Luba on antud. Lõpeta paigaldamine Androidi aknas.");
        add("Using the verified update already downloaded.",
                "Kasutan juba alla laaditud ja kontrollitud uuendust.");
        add("Update downloaded. Complete the Android install prompt.",
                "Uuendus on alla laaditud. Lõpeta paigaldamine Androidi aknas.");
        add("Allow installs from this app. The installer will continue automatically when you return.",
                "Luba sellest rakendusest paigaldamine. Tagasi tulles jätkub paigaldamine automaatselt.");
        add("No downloaded update is waiting", "Ükski allalaaditud uuendus ei oota paigaldamist");

        add("Security alerts", "Turvahäired");
        // This and the next entry have different English keys but the same Estonian value.
        // Reversing that Estonian text gives the "delivered by" wording, because that entry is
        // added first.
        add("Alarms delivered by paired Andur sensors through Valve",
                "Seotud Andurite häired edastatakse Valve kaudu");
        add("Alarms delivered from paired Andur sensors through Valve",
                "Seotud Andurite häired edastatakse Valve kaudu");
        add("Emergency alerts", "Hädaabiteavitused");
        add("Test alerts", "Testteavitused");
        add("Quiet confirmations from notification tests",
                "Vaiksed kinnitused teavituste testimisel");
        // The "{room}" placeholder must still be in the string when text() is called. The lookup
        // needs the whole template, so a string whose placeholder has already been replaced with a
        // room name will not match.
        add("Test alert · {room}", "Testteavitus · {room}");
        add("Valve received the test alert. Tap to review.",
                "Valve sai testteavituse. Puuduta, et vaadata.");
        add("Test alert", "Testteavitus");
        add("This was a notification delivery test. No emergency was started.",
                "See oli teavituse kättesaamise test. Hädaolukorda ei algatatud.");
        add("Emergency", "Hädaabi");
        add("Acknowledge", "Kinnita teade");
        add("Mark resolved", "Märgi lahendatuks");
        add("This was a false alarm", "See oli valehäire");
        add("Mark emergency resolved?", "Märkida häire lahendatuks?");
        add("Mark as a false alarm?", "Märkida valehäireks?");
        add("Confirm that someone has dealt with this emergency.",
                "Kinnita, et keegi on hädaolukorra lahendanud.");
        add("Confirm that this emergency alert was a false alarm.",
                "Kinnita, et häire oli valehäire.");
        add("Resolve", "Lahendatud");
        add("False alarm", "Valehäire");
        add("Emergency acknowledged", "Häire kättesaamine kinnitatud");
        add("Emergency marked resolved", "Häire märgiti lahendatuks");
        add("False alarm recorded", "Häire märgiti valehäireks");
        add("Could not update emergency", "Häiret ei saanud uuendada");
        add("Home address", "Kodu aadress");
        add("Emergency address", "Hädaolukorra aadress");
        add("Add an emergency address", "Lisa hädaolukorra aadress");
        add("Save and continue", "Salvesta ja jätka");
        add("Skip for now", "Jäta praegu vahele");
        add("Continue without address", "Jätka aadressita");
        add("Address could not be checked. You can add it later from emergency notification readiness.",
                "Aadressi ei saanud kontrollida. Saad selle hiljem lisada hädaabiteavituste valmisoleku alt.");
        add("Saved for this Home · tap to edit", "Selle kodu jaoks salvestatud · vajuta muutmiseks");
        add("Loading address…", "Aadressi laadimine…");
        add("Address could not be loaded", "Aadressi ei saanud laadida");
        add("Add a home address", "Lisa kodu aadress");
        add("Address confirmation is due", "Kodu aadress vajab kinnitamist");
        add("Enter street and house number", "Sisesta tänav ja majanumber");
        add("Enter city or municipality", "Sisesta linn või vald");
        // Only these four fixed character limits have entries. A "Maximum" message with any other
        // number is not matched by any pattern and stays English.
        add("Maximum 160 characters", "Maksimaalselt 160 tähemärki");
        add("Maximum 48 characters", "Maksimaalselt 48 tähemärki");
        add("Maximum 24 characters", "Maksimaalselt 24 tähemärki");
        add("Maximum 96 characters", "Maksimaalselt 96 tähemärki");
        add("Add home address", "Lisa kodu aadress");
        add("Confirm home address", "Kinnita kodu aadress");
        add("It has been 180 days since this address was confirmed. Check that it is still correct.",
                "Aadressi kinnitamisest on möödunud 180 päeva. Kontrolli, kas see on endiselt õige.");
        add("Review address", "Vaata aadress üle");
        add("Street and house number", "Tänav ja majanumber");
        add("Apartment or unit (optional)", "Korteri või ruumi number (valikuline)");
        add("Postal code (optional)", "Postiindeks (valikuline)");
        add("City or municipality", "Linn või vald");
        add("This address is attached to future emergency events for this Home.",
                "Seda aadressi näidatakse selle kodu tulevastel hädaabisündmustel.");
        add("Confirm address", "Kinnita aadress");
        add("Street and city are required", "Tänav ja linn või vald on kohustuslikud");
        add("Address could not be saved", "Aadressi ei saanud salvestada");
        add("Home address saved", "Kodu aadress salvestati");
        add("Emergency notification readiness", "Hädaabiteavituste valmisolek");
        add("Check alert settings and run a test", "Kontrolli häireseadeid ja käivita test");
        add("Emergency alerts", "Hädaabiteavitused");
        add("Notification permission", "Teavituste luba");
        add("Emergency notification channel", "Hädaabiteavituste kanal");
        add("Full-screen alert", "Täisekraaniteavitus");
        // "Enabled" and "Allowed" both translate to "Lubatud". Reversing that value gives
        // "Enabled", the key added first.
        add("Enabled", "Lubatud");
        add("Blocked · open Android settings", "Blokeeritud · ava Androidi seaded");
        add("Blocked · open channel settings", "Blokeeritud · ava kanali seaded");
        add("Allowed", "Lubatud");
        add("Not allowed · heads-up alert will be used",
                "Pole lubatud · kuvatakse hüpikteavitus");
        add("Missing · add your address to the emergency summary",
                "Puudub · lisa aadress hädaabi kokkuvõttesse");
        add("Run a test without creating a real emergency.",
                "Käivita test, mis ei tekita päris hädaolukorda.");
        add("Try test alarm", "Proovi häiret");
        // The exact match here is checked before the " alarm" suffix rule in text(). Without this
        // entry, "Test alarm" would become "Test häire" through that rule.
        add("Test alarm", "Proovi häire");
        add("Connect a Home before running a test",
                "Enne testi käivitamist ühenda kodu");
        add("Connect an Andur before running a test",
                "Enne testi käivitamist ühenda Andur");
        add("Could not queue test alarm", "Testhäiret ei saanud järjekorda lisada");
        add("Test alarm queued for Andur", "Testhäire saadeti Andurile");
        add("Watch live", "Vaata otse");
        add("Open emergency event", "Ava hädaabisündmus");
        add("Copy", "Kopeeri");
        add("Summary copied", "Kokkuvõte kopeeriti");
        add("Emergency button pressed", "Vajutati hädaabinuppu");
        add("Emergency button presses from paired Andur sensors",
                "Seotud Andurite hädaabinupu vajutused");
        // Same rule as the other "{room}" template: translate the template first, then substitute
        // the room name.
        add("Emergency · {room}", "Hädaabi · {room}");
        add("Someone pressed the emergency button.", "Keegi vajutas hädaabinuppu.");

        add("Detection runs on the paired Andur phone. Valve stores security events and the evidence produced by your settings.",
                "Tuvastus töötab seotud Anduri telefonis. Valve salvestab turvasündmused ja seadetes lubatud tõendid.");

        add("Outdoor sheltered", "Õues varju all");
        add("Outdoor exposed", "Õues ilmastiku käes");
        add("Indoor", "Siseruumis");
        add("Custom", "Kohandatud");
        // Lone lowercase camera words. The "Sensor settings updated" rule in text() replaces the
        // longer "front camera" and "back camera" phrases itself and does not use these entries.
        add("front", "esi");
        add("back", "taga");
        add("front camera", "esikaamera");
        add("back camera", "tagakaamera");
        add("just now", "just praegu");
        add("Unusual sound", "Ebatavaline heli");
        add("Possible voice", "Võimalik hääl");
        add("Possible vehicle sound", "Võimalik sõidukiheli");
        add("Impact-like sound", "Löögitaoline heli");
        add("Repeated impact-like sounds", "Korduvad löögitaolised helid");
        add("Possible door opening or closing", "Võimalik ukse avamine või sulgemine");
        add("Doorbell detected", "Tuvastati uksekell");
        add("Possible cupboard or drawer opening or closing",
                "Võimalik kapi või sahtli avamine või sulgemine");
        add("Knocking detected", "Tuvastati koputus");
        add("Possible glass breaking", "Võimalik klaasi purunemine");
        add("Alarm sound", "Häireheli");
        add("Sharp sound detected", "Tuvastati terav heli");
        add("Requested photo", "Tellitud foto");
        add("Motion detected", "Tuvastati liikumine");
        add("Power disconnected", "Toide eemaldati");
        add("Sensor battery low", "Anduri aku on tühi");
        add("Person detected", "Tuvastati inimene");
        add("Vehicle detected", "Tuvastati sõiduk");
        add("Animal detected", "Tuvastati loom");
        add("Large visual change", "Suur muutus vaateväljas");
        add("Unrecognized large change", "Tuvastamata suur muutus");
        add("Person detected in the changed area", "Muutunud alal tuvastati inimene");
        add("Vehicle detected in the changed area", "Muutunud alal tuvastati sõiduk");
        add("Animal detected in the changed area", "Muutunud alal tuvastati loom");
        add("Large unexpected change detected", "Tuvastati suur ootamatu muutus");
        add("Movement", "Liikumine");
        add("Movement area unavailable", "Liikumisala pole saadaval");
        add("Highlighted area shows where movement was detected.",
                "Esiletõstetud ala näitab, kus liikumine tuvastati.");
        add("Movement area is unavailable for this older event.",
                "Selle vanema sündmuse liikumisala andmed pole saadaval.");
        add("Motion detected in the selected camera zone", "Valitud kaameraalas tuvastati liikumine");
        add("Monitoring stopped", "Jälgimine peatus");
        add("Sensor offline", "Andur pole võrgus");
        add("Possible voice detected", "Tuvastati võimalik hääl");
        add("Possible vehicle sound detected", "Tuvastati võimalik sõidukiheli");
        add("Impact-like sound detected", "Tuvastati löögitaoline heli");
        add("Alarm sound detected", "Tuvastati häireheli");
        add("Security activity detected", "Tuvastati turvasündmus");

        add("Microphone permission is required for two-way audio", "Kahepoolseks heliks on vaja mikrofoni luba");
        add("Allow microphone access to use live talk", "Otsekõne kasutamiseks luba juurdepääs mikrofonile");
        add("Preparing secure live view…", "Turvalise otsevaate ettevalmistamine…");
        add("Hold to talk", "Rääkimiseks hoia all");
        add("Talk", "Räägi");
        add("Talking", "Räägin");
        add("Photo", "Foto");
        add("Bark", "Haukumine");
        add("Flip", "Vaheta");
        add("Wait", "Oota");
        add("Switch camera", "Vaheta kaamerat");
        add("Deter", "Hirmuta");
        add("Start warning siren?", "Kas käivitada hoiatussireen?");
        add("Start siren", "Käivita sireen");
        add("Fill", "Täida");
        add("Fill screen", "Täida ekraan");
        add("Live photo saved", "Foto salvestatud");
        add("Could not save live photo", "Fotot ei saanud salvestada");
        add("Could not capture live photo", "Fotot ei saanud teha");
        add("Fit", "Mahuta");
        add("Fit whole image", "Mahuta kogu pilt");
        add("Talking… release to stop", "Räägid… lõpetamiseks vabasta");
        add("Snapshot", "Hetktõmmis");
        add("Snapshot requested", "Hetktõmmis tellitud");
        add("Dog bark", "Koera haukumine");
        add("Dog barking started", "Koera haukumine käivitatud");
        add("Siren", "Sireen");
        add("Warning siren", "Hoiatussireen");
        add("Warning siren started", "Hoiatussireen käivitatud");
        add("Camera", "Kaamera");
        add("Switching…", "Vahetamine…");
        add("Camera switch sent", "Kaamera vahetamise käsk saadetud");
        add("2× zoom", "2× suum");
        add("1× view", "1× vaade");
        add("End", "Lõpeta");
        add("Secure Valve relay · video is live only while this view is open", "Turvaline Valve ühendus · video on otse ainult selle vaate ajal");
        add("Connecting securely to Andur…", "Turvaline ühendamine Anduriga…");
        add("Andur did not accept the live connection.", "Andur ei võtnud otseühendust vastu.");
        add("Live view unavailable", "Otsevaade pole saadaval");
        add("Could not start live view", "Otsevaate käivitamine ebaõnnestus");
        add("Open Andur on the sensor phone, make sure monitoring is running, then try again.",
                "Ava anduritelefonis Andur, veendu, et jälgimine töötab, ja proovi uuesti.");
        add("Open Andur on the sensor phone and make sure monitoring is running. Return to Valve after its connection status changes to Online.",
                "Ava anduritelefonis Andur ja veendu, et jälgimine töötab. Naase Valvesse, kui ühenduse olek muutub olekuks „Võrgus“.");
        // offlineCount() picks between these two keys based on the count, so both must stay
        // present and worded exactly as that method spells them.
        add("sensor offline", "andur pole võrgus");
        add("sensors offline", "andurit pole võrgus");

        add("Connecting to camera…", "Ühendan kaameraga…");
        add("All clear", "Kõik korras");
        add("Acknowledge alarm", "Kinnita");
        // Used only when the value is exactly "Last seen", giving a lowercase result. A value with
        // a time after "Last seen " goes to the prefix rule instead, which writes a capitalised
        // "Viimati nähtud" and translates the remainder.
        add("Last seen", "viimati nähtud");
        add("Monitoring now", "jälgib");

        add("Monitoring paused", "jälgimine peatatud");
        add("Live connection failed", "Otseühendus ebaõnnestus");
        add("Change cameras", "Muuda kaameraid");
        add("Try again", "Proovi uuesti");
        add("Sending…", "Saatmine…");
        add("Calling Andur…", "Andurile helistamine…");
        add("Valve live view requested…", "Valve otsevaade tellitud…");
        add("Reconnecting live view…", "Otsevaate taasühendamine…");
        add("Connecting media…", "Meedia ühendamine…");
        add("Command acknowledged", "Käsk kinnitati");
        add("Sensor disarmed; command connection remains active",
                "Andur võeti valvest maha; käsuühendus töötab edasi");
        add("Monitoring active", "Jälgimine töötab");
        add("Environmental learning restarted", "Keskkonna õppimine käivitati uuesti");
        add("Monitoring restarted", "Jälgimine taaskäivitati");
        add("Sensor is disarmed", "Andur on valvest maas");
        add("Response audio stopped", "Vastuse heli peatati");
        add("Live view is not active", "Otsevaade ei tööta");
        add("Camera switched", "Kaamera vahetati");
        add("Unsupported command", "Toetamata käsk");
        add("Settings could not be applied", "Seadeid ei saanud rakendada");
        add("Siren sounding for up to 30 seconds", "Sireen töötab kuni 30 sekundit");
        add("Siren could not start", "Sireeni ei saanud käivitada");
        add("Dog barking playing for 15 seconds", "Koera haukumine töötab 15 sekundit");
        add("Dog barking could not start", "Koera haukumist ei saanud käivitada");
        add("Unknown quick reply", "Tundmatu kiirvastus");
        add("Text-to-speech is unavailable on Andur", "Kõnesüntees pole Anduris saadaval");
        add("Quick reply played", "Kiirvastus esitati");
        add("Quick reply could not be played", "Kiirvastust ei saanud esitada");
        add("Quick reply could not start", "Kiirvastust ei saanud käivitada");
        add("Camera is unavailable or busy", "Kaamera pole saadaval või on hõivatud");
        add("Camera capture failed", "Pildistamine ebaõnnestus");
        add("Requested photo delivered to Valve", "Tellitud foto edastati Valvele");
        add("Requested photo failed", "Tellitud foto ebaõnnestus");
        add("Live session identity is missing", "Otsevaate ühendustunnus puudub");
        add("Camera and microphone permission are required", "Vajalikud on kaamera ja mikrofoni load");
        add("Live video and two-way audio starting", "Otsevideo ja kahepoolne heli käivituvad");
        add("unknown error", "tundmatu viga");
        add("Valve could not start", "Valve ei saanud käivituda");
        add("Valve did not receive a private connection identity", "Valve ei saanud privaatse ühenduse tunnust");
        add("Andur needs attention.", "Andur vajab tähelepanu.");
        add("Could not save property name", "Kodu nime ei saanud salvestada");
        add("Could not rename Andur", "Anduri nime ei saanud muuta");
        add("Could not add property", "Kodu ei saanud lisada");
        add("Image unavailable", "Pilt pole saadaval");
        add("Image is too large", "Pilt on liiga suur");
        add("Image could not be decoded", "Pilti ei saanud töödelda");
        add("Connecting", "Ühendamine");
        add("Live updates connected", "Otseuuendused on ühendatud");
        // Overwrites the earlier ET entry for "Reconnecting…", so this is the Estonian form
        // returned. The earlier Estonian text still maps back to English through the reverse
        // table.
        add("Reconnecting…", "Taasühendamine…");
        add("Push token is unavailable", "Teavituste tunnus pole saadaval");
        add("Push registration failed", "Teavituste registreerimine ebaõnnestus");

        add("Family sharing", "Perega jagamine");
        add("Invite, join or remove family access", "Kutsu, liitu või eemalda ligipääs");
        add("Loading family access…", "Pere ligipääsu laadimine…");
        add("Could not load family access", "Pere ligipääsu ei saanud laadida");
        add("Invite family member", "Kutsu pereliige");
        add("Family member", "Pereliige");
        add("Remove", "Eemalda");
        add("Leave shared Home", "Lahku jagatud kodust");
        add("Join with invitation", "Liitu kutsega");
        add("Only this phone has access", "Ligipääs on ainult sellel telefonil");
        add("You manage this Home", "Sina haldad seda kodu");
        add("This phone has shared access", "Sellel telefonil on jagatud ligipääs");
        // Repeats an earlier key with the same value. As with the other repeats, it has no effect
        // on either table.
        add("Close", "Sulge");
        add("Family member name", "Pereliikme nimi");
        add("View only — cannot control devices", "Ainult vaatamine — seadmeid juhtida ei saa");
        add("The invitation works once and expires after 24 hours.",
                "Kutse töötab ühe korra ja aegub 24 tunni pärast.");
        add("Create invitation", "Loo kutse");
        add("Enter a name", "Sisesta nimi");
        add("Could not create invitation", "Kutset ei saanud luua");
        add("Valve family invitation", "Valve pere kutse");
        add("Open this link on the phone that should share this Home:",
                "Ava see link telefonis, millega soovid seda kodu jagada:");
        add("Share invitation", "Jaga kutset");
        add("Invitation link or code", "Kutse link või kood");
        add("Your name", "Sinu nimi");
        add("Join a shared Home", "Liitu jagatud koduga");
        add("Joining switches this Valve app to the shared Home. You can leave later.",
                "Liitumisel avaneb selles Valve rakenduses jagatud kodu. Hiljem saab lahkuda.");
        add("Join Home", "Liitu koduga");
        add("Enter a valid invitation", "Sisesta kehtiv kutse");
        add("Enter your name", "Sisesta oma nimi");
        add("Could not join shared Home", "Jagatud koduga ei saanud liituda");
        add("Shared Home connected", "Jagatud kodu on ühendatud");
        add("this family member", "see pereliige");
        add("Remove family access?", "Kas eemaldada pere ligipääs?");
        add("will immediately lose access to this Home.", "kaotab kohe ligipääsu sellele kodule.");
        add("Could not remove family member", "Pereliiget ei saanud eemaldada");
        add("Family access removed", "Pere ligipääs eemaldatud");
        add("Leave shared Home?", "Kas lahkuda jagatud kodust?");
        add("This phone will return to its own private Home.",
                "See telefon naaseb oma privaatsesse koju.");
        add("Leave", "Lahku");
        add("Could not leave shared Home", "Jagatud kodust ei saanud lahkuda");
        add("Shared Home left", "Jagatud kodust lahkutud");
        add("View only", "Ainult vaatamine");
        add("Full access", "Täielik ligipääs");
        add("Only the Home owner can invite family members",
                "Ainult kodu omanik saab pereliikmeid kutsuda");
        add("Only the Home owner can remove family members",
                "Ainult kodu omanik saab pereliikmeid eemaldada");
        add("Valid family invitation required", "Vaja on kehtivat pere kutset");
        add("Invitation is invalid, expired or already used",
                "Kutse on vigane, aegunud või juba kasutatud");
    }

    /**
     * Prevents instances; all access is through the static methods.
     */
    private ValveLanguage() {
    }
    /**
     * putIfAbsent on the reverse table keeps the first English phrase for a shared Estonian value.
     * put on ET lets the last added Estonian phrase win for a repeated English key.
     */
    private static void add(String english, String estonian) { ET.put(english, estonian); EN.putIfAbsent(estonian, english); }
    /**
     * Reads the flag from private preferences on every call. With the default of false, the app
     * stays in English until toggle() has stored true.
     */
    public static boolean estonian(Context context) { return context.getSharedPreferences("valve_language", Context.MODE_PRIVATE).getBoolean("et", false); }
    /**
     * Reads the current flag through estonian() and stores its negation. apply() updates the
     * in-memory preferences at once and writes to disk in the background, so a following
     * estonian() call already sees the new value.
     */
    public static void toggle(Context context) { context.getSharedPreferences("valve_language", Context.MODE_PRIVATE).edit().putBoolean("et", !estonian(context)).apply(); }

    /**
     * count == 1 picks the singular key, and every other value, including 0 and negatives, picks
     * the plural. Example: 3 in Estonian gives "3 andurit pole võrgus". In English, the key itself
     * is not an Estonian value, so it comes back as "3 sensors offline".
     */
    static String offlineCount(Context context, long count) {
        return count + " " + text(context, count == 1 ? "sensor offline" : "sensors offline");
    }

    /**
     * Resolution order in Estonian mode is exact table entry, then in-place recording sentence
     * replacement, then the first matching rule in a fixed sequence. Earlier rules shadow later
     * ones, so any new rule has to be placed where no earlier prefix or suffix check will catch
     * its strings first.
     */
    public static String text(Context context, String value) {
        // Null becomes an empty string, so callers can pass getText() results without a null
        // check. A blank value such as "  " is returned as is, without any lookup.
        if (value == null || value.isBlank()) return value == null ? "" : value;
        // English mode only reverses fixed phrases through the Estonian-to-English table; anything
        // not found is returned unchanged. Strings composed by the pattern rules, such as "5 min
        // tagasi", have no reverse entry and pass through as they are.
        if (!estonian(context)) return EN.getOrDefault(value, value);
        // Exact matches return at once. A value equal to a table key therefore never reaches the
        // pattern rules below.
        String exact = ET.get(value); if (exact != null) return exact;
        // Recording stop/finish phrases may be embedded in a longer status
        // message; translate them in place and keep the rest unchanged.
        for (Map.Entry<String, String> entry : ET.entrySet()) {
            // Runs only for values with no exact entry. Each key that starts with one of the two
            // recording prefixes is replaced wherever it occurs inside the value. Execution then
            // continues rather than returning, so the rewritten value still goes through the rules
            // below and, if none match, is returned at the end.
            if (entry.getKey().startsWith("Recording stopped because ")
                    || entry.getKey().startsWith("Recording reached its maximum ")) {
                if (value.contains(entry.getKey())) {
                    value = value.replace(entry.getKey(), entry.getValue());
                }
            }
        }
        // Handles one more embedded sentence in the same way. Its translation is read from ET by
        // the same literal, so it can only be non-null while the table entry exists with identical
        // wording.
        if (value.contains("Recording evidence is saved on Andur; upload is pending.")) {
            value = value.replace(
                    "Recording evidence is saved on Andur; upload is pending.",
                    ET.get("Recording evidence is saved on Andur; upload is pending."));
        }
        // matches() requires the whole string to fit the pattern. Example: "12 min ago" becomes
        // "12 min tagasi", while "about 12 min ago" matches no pattern here and falls through.
        if (value.matches("\\d+ min ago")) return value.substring(0, value.indexOf(' ')) + " min tagasi";
        if (value.matches("\\d+ hr ago")) return value.substring(0, value.indexOf(' ')) + " t tagasi";
        // number() takes the digits before the first space. Example: "4 alarms need review" skips
        // this singular pattern, matches the plural one below, and gives "4 häiret vajavad
        // ülevaatamist".
        if (value.matches("\\d+ alarm needs review")) return number(value) + " häire vajab ülevaatamist";
        if (value.matches("\\d+ alarms need review")) return number(value) + " häiret vajavad ülevaatamist";
        if (value.matches("\\d+ device is offline")) return number(value) + " seade pole võrgus";
        if (value.matches("\\d+ devices are offline")) return number(value) + " seadet pole võrgus";
        // The pattern requires a run of digits followed by " new" and two spaces before "›"; a
        // single space misses it.
        if (value.matches("\\d+ new  ›")) return number(value) + " uut  ›";
        // The count here comes after a word, so number() strips "Review " before cutting at the
        // next space. Example: "Review 3 new events  ›" gives "Vaata 3 uut sündmust  ›".
        if (value.matches("Review \\d+ new events  ›")) return "Vaata " + number(value) + " uut sündmust  ›";
        // The 17 characters of "Latest view from " are cut off, and the remaining name is kept as
        // written. Example: "Latest view from Porch" gives "Porch · uusim vaade".
        if (value.startsWith("Latest view from ")) return value.substring(17) + " · uusim vaade";
        // The 10-character prefix is replaced and the remainder is translated recursively.
        // Example: "Last seen 5 min ago" gives "Viimati nähtud 5 min tagasi".
        if (value.startsWith("Last seen ")) return "Viimati nähtud " + text(context, value.substring(10));
        // Same recursive handling with the 14-character "Last activity " prefix.
        if (value.startsWith("Last activity ")) return "Viimane tegevus " + text(context, value.substring(14));
        // The 8-character prefix and the 10-character suffix " activity…" are removed, and what is
        // left between them is kept untranslated. Example: "Loading Porch activity…" gives "Laen
        // seadme Porch tegevusi…". "Loading recent events…" never gets here, because it matched
        // exactly.
        if (value.startsWith("Loading ") && value.endsWith(" activity…")) return "Laen seadme " + value.substring(8, value.length() - 10) + " tegevusi…";
        // Uses a 17-character prefix and a 5-character suffix, so "No activity from Porch yet."
        // gives "Seadmelt Porch pole veel tegevusi.".
        if (value.startsWith("No activity from ") && value.endsWith(" yet.")) return "Seadmelt " + value.substring(17, value.length() - 5) + " pole veel tegevusi.";
        // The text after the 18-character prefix is copied over unchanged.
        if (value.startsWith("Installed version ")) return "Paigaldatud versioon " + value.substring(18);
        // Keeps the leading name and swaps the 11-character suffix. Example: "Porch is offline"
        // gives "Porch pole võrgus". The sentence "Andur is offline." ends with a period and is
        // matched exactly earlier.
        if (value.endsWith(" is offline")) return value.substring(0, value.length() - 11) + " pole võrgus";
        // Any value ending in " settings" with no exact entry lands here. Example: "Porch
        // settings" gives "Porch seaded". "Device settings" is translated by its exact entry
        // before this point.
        if (value.endsWith(" settings")) return value.substring(0, value.length() - 9) + " seaded";
        // Keeps the text after the 16-character prefix and places it between Estonian words, so
        // "Respond through Porch" gives "Reageeri seadme Porch kaudu".
        if (value.startsWith("Respond through ")) return "Reageeri seadme " + value.substring(16) + " kaudu";
        // For this and the next three rules, the detail after the prefix is copied over
        // untranslated. Only the fixed lead-in changes language.
        if (value.startsWith("Could not update · ")) return "Uuendamine ebaõnnestus · " + value.substring(19);
        if (value.startsWith("Could not load activity · ")) return "Tegevuste laadimine ebaõnnestus · " + value.substring(26);
        if (value.startsWith("Command failed: ")) return "Käsk ebaõnnestus: " + value.substring(16);
        if (value.startsWith("Push registration HTTP ")) return "Teavituste registreerimise HTTP " + value.substring(23);
        // A chain of literal replacements. "front camera" and "back camera" are rewritten as whole
        // phrases, and the focus phrases are swapped only when they appear with exactly this
        // wording; any other wording in the message stays English.
        if (value.startsWith("Sensor settings updated · photos use the ")) return value.replace("Sensor settings updated · photos use the ", "Anduri seaded uuendati · fotod kasutavad ").replace("front camera", "esikaamerat").replace("back camera", "tagakaamerat").replace("distant focus locked at 1×", "kaugfookus on lukustatud 1× vaatele").replace("automatic focus", "automaatne teravustamine");
        // The result depends only on whether the value contains "front" anywhere: it gives the
        // front-camera word if so, and the back-camera word for every other camera name.
        if (value.startsWith("Photo delivered from the ") && value.endsWith(" camera")) return "Foto edastati " + (value.contains("front") ? "esikaamerast" : "tagakaamerast");
        // Cuts off the 13-character prefix and the 9-character suffix, so "Checking for Valve
        // updates…" gives "Valve uuenduste kontrollimine…". The plain "Checking…" was already
        // matched exactly.
        if (value.startsWith("Checking for ") && value.endsWith(" updates…")) return value.substring(13, value.length() - 9) + " uuenduste kontrollimine…";
        // Keeps what lies between "Downloading " and the final "…". Example: "Downloading Valve…"
        // gives "Valve allalaadimine…". "Downloading…" and "Downloading video…" were matched
        // exactly before this rule.
        if (value.startsWith("Downloading ") && value.endsWith("…")) return value.substring(12, value.length() - 1) + " allalaadimine…";
        // Swaps only the phrase and keeps the text before it and the bracketed detail after it.
        if (value.contains(" is up to date (")) return value.replace(" is up to date (", " on ajakohane (");
        // The reason after the 27-character prefix is passed through text() again, so a known
        // reason phrase is translated as well.
        if (value.startsWith("Could not continue update: ")) return "Uuendamist ei saanud jätkata: " + text(context, value.substring(27));
        // Removes "No " and the 21-character suffix to get the name. Example: "No Andur release is
        // published" gives "Andur väljalaset pole avaldatud".
        if (value.startsWith("No ") && value.endsWith(" release is published")) return value.substring(3, value.length() - 21) + " väljalaset pole avaldatud";
        if (value.startsWith("Update failed: ")) return "Uuendamine ebaõnnestus: " + value.substring(15);
        // Must stay ahead of the general "Live view " rule below. Otherwise "Live view failed · x"
        // would come out as "Otsevaade failed · x".
        if (value.startsWith("Live view failed · ")) return "Otsevaade ebaõnnestus · " + value.substring(19);
        // Only the words "Live view" are translated; whatever follows them is kept as it is. Exact
        // entries such as "Live view unavailable" were already handled.
        if (value.startsWith("Live view ")) return "Otsevaade " + value.substring(10);
        // Any remaining value ending in " alarm" keeps its leading words and gets the Estonian
        // noun. Example: "Porch alarm" gives "Porch häire".
        if (value.endsWith(" alarm")) return value.substring(0, value.length() - 6) + " häire";
        // The part before the fixed closing sentence is translated recursively, and the closing
        // sentence is replaced. Example: "Motion detected. Open Valve to review what happened."
        // gives "Tuvastati liikumine. Juhtunu vaatamiseks ava Valve.".
        if (value.contains(". Open Valve to review what happened.")) {
            return text(context, value.substring(0, value.indexOf(". Open Valve to review what happened.")))
                    + ". Juhtunu vaatamiseks ava Valve.";
        }
        // Only the joining phrase is swapped, so the event text on one side and the device name on
        // the other stay as they are.
        if (value.contains(" detected by ")) {
            return value.replace(" detected by ", " · tuvastas ")
                    .replace(". Open Valve to review what happened.", ". Juhtunu vaatamiseks ava Valve.");
        }
        // Sound summaries are handed to localizeSoundSummary(), which replaces known phrases
        // wherever they appear.
        if (value.startsWith("Sound analysis: ")) return localizeSoundSummary(value);
        // Reached when nothing above matched. The value may still carry recording sentences
        // replaced by the earlier loop.
        return value;
    }

    /**
     * For the "Review" pattern, the count is the token after the 7-character prefix. For every
     * other caller, it is everything before the first space, or the whole value if it has no
     * space.
     */
    private static String number(String value) {
        if (value.startsWith("Review ")) {
            String withoutPrefix = value.substring(7);
            return withoutPrefix.substring(0, withoutPrefix.indexOf(' '));
        }
        int separator = value.indexOf(' ');
        return separator >= 0 ? value.substring(0, separator) : value;
    }

    /**
     * Phrases are replaced in sequence and each replace works on the result of the one before. The
     * longer "unclassified unusual sound" has to be handled before "unusual sound"; swapped round,
     * it would come out as "unclassified ebatavaline heli".
     */
    private static String localizeSoundSummary(String value) {
        return value
                .replace("Sound analysis:", "Helianalüüs:")
                .replace("possible voice-like sound", "võimalik häälelaadne heli")
                .replace("possible nearby vehicle sound", "võimalik lähedal oleva sõiduki heli")
                .replace("sudden impact-like sound", "äkiline löögitaoline heli")
                .replace("repeated impact-like sounds", "korduvad löögitaolised helid")
                .replace("possible door opening or closing", "võimalik ukse avamine või sulgemine")
                .replace("knocking", "koputus")
                .replace("possible glass breaking", "võimalik klaasi purunemine")
                .replace("possible alarm tone", "võimalik häiretoon")
                .replace("sharp high-frequency sound", "terav kõrgsageduslik heli")
                .replace("unclassified unusual sound", "liigitamata ebatavaline heli")
                .replace("unusual sound", "ebatavaline heli")
                .replace(" above the learned normal level", " üle õpitud tavataseme")
                .replace(" below the learned normal level", " alla õpitud tavataseme");
    }

    /**
     * Builds a new array of the same length with each element passed through the single-string
     * text(). A null element becomes "", and a null array throws when its length is read.
     */
    public static String[] text(Context context, String[] values) {
        String[] result = new String[values.length];
        for (int index = 0; index < values.length; index++) result[index] = text(context, values[index]);
        return result;
    }

    /**
     * Depth-first walk over the view and all its descendants. Values that are already Estonian
     * have no ET entry and pass through unchanged, and in English mode they are reversed, so the
     * same tree can be walked again after toggle().
     */
    static void translate(View view, Context context) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Every TextView subclass, including buttons and editable fields, has its current text
            // replaced. Because toString() is used, any styling spans in the original text are not
            // carried over.
            text.setText(text(context, text.getText().toString()));
            if (text.getHint() != null) text.setHint(text(context, text.getHint().toString()));
        }
        // Checked for every view, not only text views, so content descriptions on icons and images
        // are translated for accessibility services too.
        if (view.getContentDescription() != null) view.setContentDescription(text(context, view.getContentDescription().toString()));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recurses into each child, so nested layouts are covered to any depth.
            for (int index = 0; index < group.getChildCount(); index++) translate(group.getChildAt(index), context);
        }
    }
}
