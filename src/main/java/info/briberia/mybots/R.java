package info.briberia.mybots;

public final class R {
    private R() {}

    public static final class color {
        public static int acento = 0x7f05001b;
        public static int barra = 0x7f050022;
        public static int branco = 0x7f050023;
        public static int fundo = 0x7f050060;
        public static int icone_fundo = 0x7f050063;
        public static int texto = 0x7f050308;
        public static int texto_secundario = 0x7f050309;

        private color() {}
    }

    public static final class drawable {
        public static int ic_recarregar = 0x7f070097;

        private drawable() {}
    }

    public static final class id {
        public static int action_recarregar = 0x7f080040;
        public static int atualizar = 0x7f08004e;
        public static int erro = 0x7f08009e;
        public static int root = 0x7f08014d;
        public static int tentar = 0x7f080195;
        public static int toolbar = 0x7f0801ab;
        public static int webview = 0x7f0801c6;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class menu {
        public static int main = 0x7f0d0000;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int baixando = 0x7f10001e;
        public static int download_falhou = 0x7f100030;
        public static int download_iniciado = 0x7f100031;
        public static int erro_mensagem = 0x7f100032;
        public static int erro_titulo = 0x7f100033;
        public static int recarregar = 0x7f1000a5;
        public static int sem_app = 0x7f1000aa;
        public static int sem_permissao_arquivo = 0x7f1000ab;
        public static int sem_seletor = 0x7f1000ac;
        public static int tentar_novamente = 0x7f1000b0;

        private string() {}
    }

    public static final class style {
        public static int Theme_MyBots = 0x7f110274;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f130000;

        private xml() {}
    }
}
