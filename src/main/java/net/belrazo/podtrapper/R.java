package net.belrazo.podtrapper;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int beg=0x7f020000;
        public static final int end=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int icon_widget=0x7f020003;
        public static final int ll=0x7f020004;
        public static final int lll=0x7f020005;
        public static final int pause=0x7f020006;
        public static final int paused=0x7f020007;
        public static final int play=0x7f020008;
        public static final int playing=0x7f020009;
        public static final int rr=0x7f02000a;
        public static final int rrr=0x7f02000b;
        public static final int widget_bg=0x7f02000c;
        public static final int widget_bg_normal=0x7f02000d;
        public static final int widget_bg_pressed=0x7f02000e;
        public static final int widget_bg_selected=0x7f02000f;
        public static final int widgetbg=0x7f020010;
    }
    public static final class id {
        public static final int TextView01=0x7f0a0001;
        public static final int action=0x7f0a0002;
        public static final int beg=0x7f0a0006;
        public static final int doPodtrapper=0x7f0a0004;
        public static final int end=0x7f0a000b;
        public static final int frame=0x7f0a0000;
        public static final int ll=0x7f0a0008;
        public static final int lll=0x7f0a0007;
        public static final int playPause=0x7f0a0005;
        public static final int rr=0x7f0a0009;
        public static final int rrr=0x7f0a000a;
        public static final int text=0x7f0a0003;
        public static final int twofortyfouram_locale_dialog_primary_message=0x7f0a000c;
        public static final int twofortyfouram_locale_dialog_secondary_message=0x7f0a000d;
        public static final int twofortyfouram_locale_menu_dontsave=0x7f0a000f;
        public static final int twofortyfouram_locale_menu_help=0x7f0a000e;
        public static final int twofortyfouram_locale_menu_save=0x7f0a0010;
    }
    public static final class integer {
        public static final int twofortyfouram_locale_maximum_blurb_length=0x7f060000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int podtrapper_widget=0x7f030001;
        public static final int podtrapper_widget_large=0x7f030002;
        public static final int twofortyfouram_locale_dialog=0x7f030003;
    }
    public static final class menu {
        public static final int twofortyfouram_locale_help_save_dontsave=0x7f090000;
    }
    public static final class raw {
        public static final int gestures=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int large_widget_button_height=0x7f070002;
        public static final int license_agree=0x7f070004;
        public static final int license_disagree=0x7f070005;
        public static final int license_message=0x7f070006;
        public static final int license_title=0x7f070003;
        public static final int service_started=0x7f070001;
        public static final int twofortyfouram_locale_application_not_available=0x7f070007;
        public static final int twofortyfouram_locale_breadcrumb_format=0x7f070008;
        public static final int twofortyfouram_locale_breadcrumb_separator=0x7f070009;
        public static final int twofortyfouram_locale_marketactivity_dialog_button_install=0x7f07000b;
        public static final int twofortyfouram_locale_marketactivity_dialog_primary_message=0x7f07000c;
        public static final int twofortyfouram_locale_marketactivity_dialog_secondary_message=0x7f07000d;
        public static final int twofortyfouram_locale_marketactivity_dialog_title=0x7f07000a;
    }
    public static final class style {
        public static final int Text=0x7f080000;
        public static final int Text_WidgetContent=0x7f080002;
        public static final int WidgetBackground=0x7f080001;
    }
    public static final class xml {
        public static final int podtrapper_widget_info=0x7f040000;
        public static final int podtrapper_widget_large_info=0x7f040001;
    }
}
