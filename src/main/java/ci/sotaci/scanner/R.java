package ci.sotaci.scanner;

/**
 * @noinspection ALL
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int app_accent = 2131099677;
        public static int app_accent_doux = 2131099678;
        public static int app_alerte = 2131099679;
        public static int app_alerte_doux = 2131099680;
        public static int app_card = 2131099681;
        public static int app_edge = 2131099682;
        public static int app_elephant = 2131099683;
        public static int app_ink = 2131099684;
        public static int app_ink_muted = 2131099685;
        public static int app_marque_100 = 2131099686;
        public static int app_marque_800 = 2131099687;
        public static int app_marque_950 = 2131099688;
        public static int app_succes = 2131099689;
        public static int app_surface = 2131099690;
        public static int black = 2131099696;
        public static int error_banner_bg = 2131099764;
        public static int error_red = 2131099767;
        public static int ic_launcher_background = 2131099772;
        public static int intro_background = 2131099773;
        public static int sotaci_bleu_nuit = 2131100441;
        public static int sotaci_bleu_profond = 2131100442;
        public static int sotaci_blue = 2131100443;
        public static int sotaci_orange = 2131100444;
        public static int update_banner_bg = 2131100453;
        public static int white = 2131100454;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_apercu_camera = 2131230854;
        public static int bg_bandeau_alerte = 2131230855;
        public static int bg_carte_chartee = 2131230856;
        public static int bg_carte_connexion = 2131230857;
        public static int bg_connexion = 2131230858;
        public static int bg_pave_signature = 2131230859;
        public static int ic_elephant = 2131230907;
        public static int ic_elephant_draw = 2131230908;
        public static int ic_elephant_splash = 2131230909;
        public static int ic_launcher_foreground = 2131230911;
        public static int logo_sotaci_blanc = 2131230921;
    }

    public static final class id {
        private id() {}

        public static int annuler_button = 2131296332;
        public static int camera_preview = 2131296348;
        public static int chauffeur_annuler = 2131296357;
        public static int chauffeur_apercu = 2131296358;
        public static int chauffeur_apercu_bl = 2131296359;
        public static int chauffeur_apercu_client = 2131296360;
        public static int chauffeur_apercu_etat = 2131296361;
        public static int chauffeur_autre = 2131296362;
        public static int chauffeur_camera = 2131296363;
        public static int chauffeur_confirmer = 2131296364;
        public static int chauffeur_deconnexion = 2131296365;
        public static int chauffeur_erreur = 2131296366;
        public static int chauffeur_etape_scan = 2131296367;
        public static int chauffeur_historique_date = 2131296368;
        public static int chauffeur_historique_liste = 2131296369;
        public static int chauffeur_historique_total = 2131296370;
        public static int chauffeur_maj = 2131296371;
        public static int chauffeur_saisie = 2131296372;
        public static int chauffeur_succes = 2131296373;
        public static int chauffeur_valider = 2131296374;
        public static int confirmer_button = 2131296387;
        public static int confirmer_chargement = 2131296388;
        public static int intro_elephant = 2131296486;
        public static int intro_root = 2131296487;
        public static int langue_bascule = 2131296495;
        public static int langue_en = 2131296496;
        public static int langue_fr = 2131296497;
        public static int livraisonButton = 2131296508;
        public static int livraison_consigne = 2131296509;
        public static int livraison_progress = 2131296510;
        public static int livraison_titre = 2131296511;
        public static int locked_livraison_button = 2131296512;
        public static int locked_password_link = 2131296513;
        public static int locked_retry_button = 2131296514;
        public static int login_button = 2131296515;
        public static int login_error = 2131296516;
        public static int login_progress = 2131296517;
        public static int login_title = 2131296518;
        public static int manual_input = 2131296520;
        public static int manual_input_layout = 2131296521;
        public static int manual_submit = 2131296522;
        public static int mode_scanner = 2131296550;
        public static int mode_toggle = 2131296551;
        public static int mode_verifier = 2131296552;
        public static int password_input = 2131296622;
        public static int password_layout = 2131296623;
        public static int photo_apercu = 2131296630;
        public static int photo_camera = 2131296631;
        public static int photo_chargement = 2131296632;
        public static int photo_consigne = 2131296633;
        public static int photo_erreur = 2131296634;
        public static int photo_prendre = 2131296635;
        public static int photo_reprendre = 2131296636;
        public static int photo_valider = 2131296637;
        public static int profil_message = 2131296642;
        public static int profil_progress = 2131296643;
        public static int profil_reessayer = 2131296644;
        public static int result_banner = 2131296651;
        public static int result_bl = 2131296652;
        public static int result_card = 2131296653;
        public static int result_chronologie = 2131296654;
        public static int result_client = 2131296655;
        public static int result_date = 2131296656;
        public static int result_document = 2131296657;
        public static int result_panel = 2131296658;
        public static int result_status = 2131296659;
        public static int scan_deconnexion = 2131296671;
        public static int scan_error = 2131296672;
        public static int shell_error = 2131296692;
        public static int shell_error_retry = 2131296693;
        public static int shell_voile = 2131296694;
        public static int update_banner = 2131296778;
        public static int username_input = 2131296780;
        public static int username_layout = 2131296781;
        public static int web_view = 2131296789;
    }

    public static final class layout {
        private layout() {}

        public static int activity_chauffeur = 2131492892;
        public static int activity_livraison = 2131492893;
        public static int activity_login = 2131492894;
        public static int activity_login_locked = 2131492895;
        public static int activity_main = 2131492896;
        public static int activity_photo_bl = 2131492897;
        public static int activity_profil = 2131492898;
        public static int activity_web_shell = 2131492899;
        public static int bascule_langue = 2131492900;
        public static int overlay_intro = 2131492977;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
        public static int biometric_prompt_description = 2131755038;
        public static int biometric_prompt_title = 2131755039;
        public static int biometric_retry = 2131755040;
        public static int biometric_use_password = 2131755041;
        public static int chauffeur_annuler = 2131755058;
        public static int chauffeur_autre = 2131755059;
        public static int chauffeur_bl = 2131755060;
        public static int chauffeur_bloque = 2131755061;
        public static int chauffeur_camera_indisponible = 2131755062;
        public static int chauffeur_camera_refusee = 2131755063;
        public static int chauffeur_camera_refusee_definitivement = 2131755064;
        public static int chauffeur_choix_titre = 2131755065;
        public static int chauffeur_client = 2131755066;
        public static int chauffeur_confirmer = 2131755067;
        public static int chauffeur_consigne = 2131755068;
        public static int chauffeur_deconnexion = 2131755069;
        public static int chauffeur_deconnexion_confirmer = 2131755070;
        public static int chauffeur_deja_livre = 2131755071;
        public static int chauffeur_historique_aucun = 2131755072;
        public static int chauffeur_historique_erreur = 2131755073;
        public static int chauffeur_historique_jour = 2131755074;
        public static int chauffeur_historique_plusieurs = 2131755075;
        public static int chauffeur_historique_titre = 2131755076;
        public static int chauffeur_historique_un = 2131755077;
        public static int chauffeur_livre_format = 2131755078;
        public static int chauffeur_saisie_hint = 2131755079;
        public static int chauffeur_titre = 2131755080;
        public static int chauffeur_valider = 2131755081;
        public static int langue_description = 2131755121;
        public static int livraison_annuler = 2131755122;
        public static int livraison_bouton = 2131755123;
        public static int livraison_camera_erreur = 2131755124;
        public static int livraison_camera_indisponible = 2131755125;
        public static int livraison_camera_refusee_definitivement = 2131755126;
        public static int livraison_confirmer = 2131755127;
        public static int livraison_consigne = 2131755128;
        public static int livraison_deja_enregistree = 2131755129;
        public static int livraison_deja_livree = 2131755130;
        public static int livraison_enregistree = 2131755131;
        public static int livraison_envoi = 2131755132;
        public static int livraison_erreur_422 = 2131755133;
        public static int livraison_erreur_429 = 2131755134;
        public static int livraison_erreur_reseau = 2131755135;
        public static int livraison_erreur_serveur = 2131755136;
        public static int livraison_inconnu = 2131755137;
        public static int livraison_reessayer = 2131755138;
        public static int livraison_sans_position = 2131755139;
        public static int livraison_signature_effacer = 2131755140;
        public static int livraison_signature_enregistree = 2131755141;
        public static int livraison_signature_enregistrer = 2131755142;
        public static int livraison_signature_titre = 2131755143;
        public static int livraison_titre = 2131755144;
        public static int localisation_activer = 2131755145;
        public static int localisation_autoriser = 2131755146;
        public static int localisation_coupee_message = 2131755147;
        public static int localisation_obligatoire_titre = 2131755148;
        public static int localisation_ouvrir_reglages = 2131755149;
        public static int localisation_permission_message = 2131755150;
        public static int localisation_refusee_message = 2131755151;
        public static int login_button = 2131755152;
        public static int login_error_empty_fields = 2131755153;
        public static int login_error_generic = 2131755154;
        public static int login_error_network = 2131755155;
        public static int login_logo_description = 2131755156;
        public static int login_password_hint = 2131755157;
        public static int login_sous_titre = 2131755158;
        public static int login_username_hint = 2131755159;
        public static int photo_camera_indisponible = 2131755265;
        public static int photo_consigne = 2131755266;
        public static int photo_enregistree_format = 2131755267;
        public static int photo_erreur = 2131755268;
        public static int photo_obligatoire = 2131755269;
        public static int photo_prendre = 2131755270;
        public static int photo_reprendre = 2131755271;
        public static int photo_titre = 2131755272;
        public static int photo_valider = 2131755273;
        public static int profil_erreur = 2131755274;
        public static int profil_reessayer = 2131755275;
        public static int profil_verification = 2131755276;
        public static int scan_camera_unavailable = 2131755277;
        public static int scan_chronologie_empty = 2131755278;
        public static int scan_chronologie_title = 2131755279;
        public static int scan_error_network = 2131755280;
        public static int scan_manual_hint = 2131755281;
        public static int scan_manual_submit = 2131755282;
        public static int scan_mode_scanner = 2131755283;
        public static int scan_mode_verifier = 2131755284;
        public static int scan_result_bl = 2131755285;
        public static int scan_result_client = 2131755286;
        public static int scan_result_date = 2131755287;
        public static int scan_result_status = 2131755288;
        public static int scan_result_title = 2131755289;
        public static int scan_transition_format = 2131755290;
        public static int shell_error_message = 2131755295;
        public static int shell_error_retry = 2131755296;
        public static int status_chargement_termine = 2131755300;
        public static int status_delivered = 2131755301;
        public static int status_en_chargement = 2131755302;
        public static int status_en_livraison = 2131755303;
        public static int status_facture_transmise = 2131755304;
        public static int status_programme_chargement = 2131755305;
        public static int status_retour = 2131755306;
        public static int status_tire = 2131755307;
        public static int status_verif_commerciale = 2131755308;
        public static int update_error_message = 2131755309;
        public static int update_permission_action = 2131755310;
        public static int update_permission_message = 2131755311;
        public static int update_progress_message = 2131755312;
    }

    public static final class style {
        private style() {}

        public static int Theme_SotaciScanner = 2131821176;
        public static int Theme_SotaciScanner_Splash = 2131821177;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131951616;
    }
}
