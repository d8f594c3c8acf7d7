package com.talnerix.pro;

public final class R {
    private R(){}
    public static final class color {
        private color(){}
        public static final int accent=0x7f050019, accent_soft=0x7f05001c, bg=0x7f050023,
                card=0x7f05002c, surface=0x7f050058, dim=0x7f05002d, sub=0x7f050057, text=0x7f05005f,
                line=0x7f050039, warn=0x7f050062, warn_soft=0x7f050063, ok=0x7f050048, ic_launcher_bg=0x7f050038;
    }
    public static final class drawable {
        private drawable(){}
        public static final int bg_card=0x7f070052, bg_chip_on=0x7f070054, bg_chip_off=0x7f070053,
                bg_field=0x7f070055, bg_btn_primary=0x7f070051, bg_btn_ghost=0x7f070050,
                bg_btn_danger=0x7f07004f, bg_scan_zone=0x7f070056, ic_launcher_fg=0x7f07005f;
    }
    public static final class layout {
        private layout(){}
        public static final int activity_login=0x7f0b001c, activity_main=0x7f0b001d, fragment_stocktake=0x7f0b0024,
                fragment_scan=0x7f0b0022, fragment_orders=0x7f0b0021, fragment_search=0x7f0b0023,
                fragment_sync=0x7f0b0025, dialog_customer=0x7f0b001f, dialog_task=0x7f0b0020, item_record=0x7f0b0026;
    }
    public static final class id {
        private id(){}
        public static final int bottomBar=0x7f080041, tab1=0x7f0800ce, tab2=0x7f0800cf, tab3=0x7f0800d0,
                tab4=0x7f0800d1, tab5=0x7f0800d2, tvBadge=0x7f0800ed, tvTab=0x7f0800fe,
                pushView=0x7f0800a6, pullView=0x7f0800a5, etCust=0x7f080079, etCContact=0x7f080076,
                etCName=0x7f080077, etCPhone=0x7f080078, chipOut=0x7f080065, chipTIn=0x7f080067,
                chipTOut=0x7f080068, chipTChk=0x7f080066, spServer=0x7f0800c3, swDup=0x7f0800cd,
                etPhone=0x7f08007c, etPwd=0x7f08007d, btnLogin=0x7f080052, btnLocalMode=0x7f080051,
                chipIn=0x7f080064, chipCheck=0x7f080063, chipAll=0x7f080062, btnSelAll=0x7f080057,
                tvDupSetting=0x7f0800f2, tvDupState=0x7f0800f3, swAuto=0x7f0800cc, tvAutoTitle=0x7f0800ec,
                tvAutoState=0x7f0800eb, tvDevice=0x7f0800f1, tvVersion=0x7f080101, tvLan=0x7f0800f6, tvCount=0x7f0800f0, etNote=0x7f08007b,
                btnVersion=0x7f08005b, btnTabPull=0x7f080059, btnTabPush=0x7f08005a,
                btnBackup=0x7f080043, btnRestore=0x7f080056, btnExportAll=0x7f08004c, btnBatchDel=0x7f080044,
                selBox=0x7f0800bd, tvSelCount=0x7f0800fa, btnSelCancel=0x7f080058,
                tvMeta=0x7f0800f7, tvCloud=0x7f0800ef, cardCloud=0x7f08005d, etTWh=0x7f080082,
                etTName=0x7f080081, etHubIp=0x7f08007a,
                tvIn=0x7f0800f5, tvOut=0x7f0800f9, tvChk=0x7f0800ee,
                etSearch=0x7f08007e, list=0x7f080094, wedge=0x7f08010b, btnFinish=0x7f08004d,
                btnLan=0x7f080050, btnInit=0x7f08004f, btnNew=0x7f080054, btnHubPush=0x7f08004e, tvStat=0x7f0800fc,
                btnNewOrder=0x7f080055, tvOrder=0x7f0800f8, rowOrder=0x7f0800ab, rowIn=0x7f0800aa, rowOut=0x7f0800ac,
                btnCloudEnable=0x7f080045, btnCloudMini=0x7f080047, btnCloudSync=0x7f080049,
                btnCloudPwd=0x7f080048, btnCloudLogout=0x7f080046, etSupNote=0x7f08007f,
                btnExport=0x7f08004b,
                btnArchive=0x7f080042, scrollSync=0x7f0800b0,
                btnDup=0x7f08004a,
                etSupplier=0x7f080080,
                btnMore=0x7f080053, container=0x7f08006b, selBar=0x7f0800bc, tvHub=0x7f0800f4,
                tvSn=0x7f0800fb, tvSub=0x7f0800fd, tvTask=0x7f0800ff, tvTitle=0x7f080100;
    }
    public static final class string {
        private string(){}
        public static final int app_name = 0x7f0e001c;
        public static final int tab_sync = 0x7f0e002e;
        public static final int tab_scan=0x7f0e002c, tab_orders=0x7f0e002b, tab_check=0x7f0e002a, tab_search=0x7f0e002d;
    }
    public static final class style {
        private style(){}
        public static final int Theme_Pro=0x7f0f0113, StatCard=0x7f0f00bf, PageBtn=0x7f0f00a3,
                ModeChip=0x7f0f00a2, BigBtn=0x7f0f00a1, TabIcon=0x7f0f00c2, TabText=0x7f0f00c4, TabStyle=0x7f0f00c3, StatNum=0x7f0f00c1, StatLabel=0x7f0f00c0;
    }
    public static final class mipmap {
        private mipmap(){}
        public static final int ic_launcher = 0x7f0c0000;
    }
    public static final class raw {
        private raw(){}
        public static final int voice_upload=0x7f0d0003, voice_deny=0x7f0d0001, voice_allow=0x7f0d0000, voice_dup=0x7f0d0002;
    }
    public static final class xml {
        private xml(){}
        public static final int file_paths = 0x7f110000;
    }
}
