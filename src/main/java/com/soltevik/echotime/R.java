package com.soltevik.echotime;

public final class R {
    // 资源 id 结构入口
    // 不是普通字符串工具类

    private R() {

    }

    public static final class string {

        private string() {

        }

        // app name 可见名称字符串
        public static int app_name = 0x7f090003;

    }

    public static final class color {
        private color() {

        }

        public static int echotime_icon_background = 0x7f020004;
    }

    public static final class drawable {
        private  drawable() {

        }

        public static int echotime_icon_foreground = 0x7f040001;

        public static int echotime_icon_monochrome = 0x7f040002;

    }

    // mipmap 键名结构入口 类
    public static final class mipmap {

        private mipmap() {

        }

        public static int ic_launcher = 0x7f080000;

        public static int ic_launcher_round = 0x7f080001;
    }

    // style 结构入口 类
    public static final class style {

        private style() {

        }

        public static int Theme_EchoTime = 0x7f0a0009;
    }

    public static final class xml {

        private xml() {

        }

        public static int data_extraction_rules = 0x7f0c0000;

        public static int update_file_paths = 0x7f0c0001;

    }

}
