package de.jalvonix.cuddmi;

/**
 * Holds the app's resource ids.
 */
public final class R {
  private R() {
  }

  /**
   * Drawable resource ids.
   */
  public static final class drawable {
    public static int app_icon = 2130968576;
    public static int bg_gift_message_ai = 2130968577;
    public static int bg_gift_message_user = 2130968578;
    public static int bg_profile_top = 2130968579;
    public static int bg_subscribe_ab_b_roles = 2130968580;
    public static int bg_subscribe_astra_pass = 2130968581;
    public static int bg_top_up_starfield = 2130968582;
    public static int cuddmi_logo = 2130968583;
    public static int event_badge_1 = 2130968584;
    public static int event_badge_2 = 2130968585;
    public static int event_badge_3 = 2130968586;
    public static int event_badge_4 = 2130968587;
    public static int event_badge_5 = 2130968588;
    public static int event_castle = 2130968589;
    public static int event_crown = 2130968590;
    public static int event_no_prize = 2130968591;
    public static int event_title = 2130968592;
    public static int event_token = 2130968593;
    public static int fg_gift_message_ai = 2130968594;
    public static int gift_camera = 2130968595;
    public static int gift_fairytale = 2130968596;
    public static int gift_ghost = 2130968597;
    public static int gift_heart = 2130968598;
    public static int gift_letter = 2130968599;
    public static int gift_mood = 2130968600;
    public static int gift_pumpkin = 2130968601;

    public static int icon_chat_back = 2130968608;
    public static int icon_chat_empty_view = 2130968609;
    public static int icon_chat_memory = 2130968610;
    public static int icon_chat_persona_selector_add = 2130968611;
    public static int icon_dislike_selected = 2130968612;
    public static int icon_dislike_unselect = 2130968613;
    public static int icon_filter = 2130968614;
    public static int icon_filter_selected = 2130968615;
    public static int icon_gift = 2130968616;
    public static int icon_gift_star = 2130968617;
    public static int icon_global_memory = 2130968618;
    public static int icon_inspiration = 2130968619;
    public static int icon_level_100 = 2130968620;
    public static int icon_level_20 = 2130968621;
    public static int icon_level_40 = 2130968622;
    public static int icon_level_60 = 2130968623;
    public static int icon_level_80 = 2130968624;
    public static int icon_message_edit = 2130968625;
    public static int icon_more_with_background = 2130968626;
    public static int icon_recall = 2130968627;
    public static int icon_relationship_chat = 2130968628;
    public static int icon_relationship_gift = 2130968629;
    public static int icon_role_dislike_unselect = 2130968630;
    public static int icon_role_like_selected = 2130968631;
    public static int icon_role_like_unselect = 2130968632;
    public static int icon_search = 2130968633;
    public static int icon_setting = 2130968634;
    public static int icon_tab_chat = 2130968635;
    public static int icon_tab_chat_dark = 2130968636;
    public static int icon_tab_me = 2130968637;
    public static int icon_tab_me_dark = 2130968638;
    public static int icon_tab_role = 2130968639;
    public static int icon_tab_role_dark = 2130968640;
    public static int icon_user_avatar_default = 2130968641;

    private drawable() {
    }
  }

  public static final class style {
    public static int AppTheme = 2131296256;

    private style() {
    }
  }

  public static final class string {
    public static int editor_label_1 = 2131361792;
    public static int editor_label_2 = 2131361793;
    public static int editor_label_3 = 2131361794;
    public static int editor_label_4 = 2131361795;
    public static int editor_label_5 = 2131361796;
    public static int editor_label_6 = 2131361797;
    public static int editor_label_7 = 2131361798;
    public static int editor_label_8 = 2131361799;
    public static int editor_label_9 = 2131361800;

    private string() {
    }
  }

  public static final class xml {
    public static int data_extraction_rules = 2131427328;
    public static int network_security_config = 2131427329;
    public static int update_paths = 2131427330;

    private xml() {
    }
  }
}
