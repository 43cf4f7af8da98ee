/*
 * Runs the program end to end against the local HTTP server from ServidorReceita and checks what
 * it shows and what reaches /AtualizaFornecedor.aspx. iniciar writes a records file with four CNPJ
 * records, points the server at it, redirects System.out into a buffer and starts JavaFX once for
 * all tests. Each test calls abrir, which opens a fresh window over a new hosting page, or
 * consultar, which also submits the request form and reads the fields the server printed into that
 * buffer. Every JavaFX access goes through fx, and esperar polls a condition on the FX thread.
 */
package br.net.prilano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javafx.application.ParametersImpl;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.PaginaHospedeira;
import stubs.ServidorReceita;

// The jobs run as the program joins its parts: PaginaHospedeira starts DadosReceita, whose Browser
// reads the stand-in Receita's pages and sends the supplier to the hosting page's window; the
// stand-in web app prints what /AtualizaFornecedor.aspx receives, which these tests read. Each
// test starts the program anew, as its hosting page leaves once the supplier is sent.
class DadosReceitaTest {

    /**
     * Label prefix for the generated secondary-activity lines of the third and fourth records.
     */
    private static final String SECUNDARIA = "CÓDIGO E DESCRIÇÃO DAS ATIVIDADES ECONÔMICAS SECUNDÁRIAS: ";

    /**
     * Receives everything ServidorReceita prints; consultar resets it before each submit so only
     * that submit's fields are read.
     */
    private static final ByteArrayOutputStream mSaida = new ByteArrayOutputStream();
    private static HttpServer mServidor;
    /**
     * Current window; abrir closes it before opening the next.
     */
    private static Stage mStage;
    /**
     * Refreshed by carregada on each poll from the Browser at the window's root.
     */
    private static WebEngine mReceita;

    @BeforeAll
    static void iniciar(@TempDir Path pPasta) throws Exception {

        StringBuilder secundarias = new StringBuilder();
        StringBuilder longas = new StringBuilder();

        // 22 lines are generated, two more than the twenty (u through q1) that the limit test
        // expects to be kept.
        for (int i = 1; i <= 22; i++) {

            secundarias.append(SECUNDARIA).append("ATIV ").append(i).append('\n');
            longas.append(SECUNDARIA).append("ATIVIDADE ").append(i).append(" ").append("X".repeat(80)).append('\n');
        }

        // Records are separated by blank lines. The second record repeats a label and pads a value
        // with a non-breaking space, a tab and runs of spaces; the fourth uses 80-character tails
        // to force a long request.
        Path cadastros = pPasta.resolve("cadastros.txt");
        Files.writeString(cadastros, """
                NÚMERO DE INSCRIÇÃO: 11.222.333/0001-81
                DATA DE ABERTURA: 01/02/2003
                NOME EMPRESARIAL: ACME LTDA
                TÍTULO DO ESTABELECIMENTO (NOME DE FANTASIA): ACME
                CÓDIGO E DESCRIÇÃO DA ATIVIDADE ECONÔMICA PRINCIPAL: 62.01-5-01 - Desenvolvimento de software
                CÓDIGO E DESCRIÇÃO DAS ATIVIDADES ECONÔMICAS SECUNDÁRIAS: 62.02-3-00 - Consultoria
                CÓDIGO E DESCRIÇÃO DAS ATIVIDADES ECONÔMICAS SECUNDÁRIAS: 62.09-1-00 - Suporte técnico
                CÓDIGO E DESCRIÇÃO DA NATUREZA JURÍDICA: 206-2 - Sociedade Empresária Limitada
                LOGRADOURO: RUA DAS FLORES
                NÚMERO: 100
                COMPLEMENTO: SALA 5
                CEP: 01.001-000
                BAIRRO/DISTRITO: SE
                MUNICÍPIO: SAO PAULO
                UF: SP
                SITUAÇÃO CADASTRAL: ATIVA
                DATA DA SITUAÇÃO CADASTRAL: 05/06/2007
                MOTIVO DE SITUAÇÃO CADASTRAL: NENHUM
                SITUAÇÃO ESPECIAL: NENHUMA
                DATA DA SITUAÇÃO ESPECIAL: 08/09/2010

                NÚMERO DE INSCRIÇÃO: 22.333.444/0001-55
                NOME EMPRESARIAL: \u00a0\tPADARIA   BOM  PAO \u00a0
                NOME EMPRESARIAL: TEXTO SOLTO
                NÚMERO: 10

                NÚMERO DE INSCRIÇÃO: 33.444.555/0001-66
                """ + secundarias + """
                CÓDIGO E DESCRIÇÃO DA NATUREZA JURÍDICA: 206-2

                NÚMERO DE INSCRIÇÃO: 44.555.666/0001-77
                """ + longas, StandardCharsets.UTF_8);
        // comprovante reads this property on every request, so it must be set before any form is
        // submitted.
        System.setProperty("receita.cadastros", cadastros.toString());
        // Auto-flush makes each print visible in the buffer as soon as it is written, which the
        // polling in consultar relies on.
        System.setOut(new PrintStream(mSaida, true, StandardCharsets.UTF_8));
        mServidor = ServidorReceita.iniciar();
        // Without setImplicitExit(false), closing the first window would end the FX platform and
        // break every later test.
        Platform.startup(() -> Platform.setImplicitExit(false));
    }

    @AfterAll
    static void terminar() {

        Platform.exit();
        mServidor.stop(0);
    }

    @Test
    void abreJanelaComPaginaDeSolicitacao() throws Exception {

        abrir("11.222.333/0001-81");
        assertEquals("Dados do Fornecedor", mStage.getTitle());
        assertEquals(750, mStage.getScene().getWidth());
        assertEquals(500, mStage.getScene().getHeight());
        // The dark grey fill can only come from the stylesheet, so this detects a missing CSS.
        assertEquals(Color.web("#666970"), ((Browser) mStage.getScene().getRoot()).getBackground().getFills().get(0).getFill(),
                "BrowserToolbar.css not applied");
        assertTrue(mStage.isShowing());
    }

    @Test
    void preencheCnpj() throws Exception {

        abrir("11.222.333/0001-81");
        assertEquals("11.222.333/0001-81", fx(() -> mReceita.executeScript("document.forms[0].cnpj.value")));
    }

    @Test
    void enviaFornecedorParaPaginaHospedeira() throws Exception {

        System.setProperty("prilano.senha", "senha do teste");
        System.setProperty("prilano.sal", "sal do teste");
        List<String> campos = consultar("11.222.333/0001-81");

        // Only two secondary activities exist, so later activity fields such as x and q1 arrive
        // empty.
        for (String campo : new String[] {"a=11222333000181", "c=ACME LTDA", "d=ACME",
                "e=62.01-5-01 - Desenvolvimento de software", "f=206-2 - Sociedade Empresária Limitada",
                "g=RUA DAS FLORES", "h=100", "i=SALA 5", "j=01.001-000", "l=SE", "m=SAO PAULO", "n=SP",
                "o=ATIVA", "p=05/06/2007", "q=NENHUM", "r=NENHUMA", "s=08/09/2010", "t=01/02/2003", "r1=ana",
                "u=62.02-3-00 - Consultoria", "v=62.09-1-00 - Suporte técnico", "x=", "q1="}) {

            assertTrue(campos.contains(campo), campo + " not in " + campos);
        }

        Method decrypt = Browser.class.getDeclaredMethod("Decrypt", String.class);
        decrypt.setAccessible(true);
        // Assumes b is the second field printed, since the server's LinkedHashMap keeps query
        // order.
        String b = campos.get(1).substring("b=".length());
        // The launch parameters passed --id=42.
        assertEquals("42", decrypt.invoke(null, b));
        System.clearProperty("prilano.senha");
        System.clearProperty("prilano.sal");
        // With the key properties cleared, decrypting the same value must fail.
        assertThrows(InvocationTargetException.class, () -> decrypt.invoke(null, b),
                "id encrypted with the built-in key, not the configured one");
    }

    // Whole-text labels, the one text after each label, and the cleaning of each text.
    @Test
    void rotuloTomaSoOTextoSeguinte() throws Exception {

        // Here the server shows NOME EMPRESARIAL once over two values, so only the first value may
        // be taken, with its whitespace collapsed.
        List<String> campos = consultar("22.333.444/0001-55");

        assertTrue(campos.contains("a=22333444000155"), campos.toString());
        assertTrue(campos.contains("h=10"), campos.toString());
        assertTrue(campos.contains("c=PADARIA BOM PAO"), campos.toString());
        assertFalse(campos.toString().contains("TEXTO SOLTO"), campos.toString());
    }

    @Test
    void atividadesSecundariasAteOProximoRotuloENoMaximoVinte() throws Exception {

        List<String> campos = consultar("33.444.555/0001-66");

        assertTrue(campos.contains("u=ATIV 1"), campos.toString());
        assertTrue(campos.contains("q1=ATIV 20"), campos.toString());
        assertFalse(campos.toString().contains("ATIV 21"), campos.toString());
        assertTrue(campos.contains("f=206-2"), campos.toString());
    }

    @Test
    void semCnpjNadaEEnviado() throws Exception {

        // An unknown CNPJ yields the not-found page, so nothing is printed and consultar returns
        // an empty list after its wait.
        assertEquals(List.of(), consultar("99.999.999/0001-99"));
    }

    @Test
    void pedidoCortadoEm1930Caracteres() throws Exception {

        // Rebuilds the query from the decoded fields, re-encoding each value, so the total length
        // can be compared with 1930.
        StringBuilder pedido = new StringBuilder("/AtualizaFornecedor.aspx");
        String separador = "?";

        for (String campo : consultar("44.555.666/0001-77")) {

            int igual = campo.indexOf('=');
            pedido.append(separador).append(campo, 0, igual + 1).append(URLEncoder.encode(campo.substring(igual + 1), StandardCharsets.UTF_8));
            separador = "&";
        }
        assertEquals(1930, pedido.length(), pedido.toString());
    }

    // Starts the program as its launcher does, in a new window over a new hosting page, and waits
    // for the request page.
    private static void abrir(String pCnpj) throws Exception {

        fx(() -> {
            if (mStage != null) {
                mStage.close();
            }
            PaginaHospedeira programa = new PaginaHospedeira();
            // start is called directly rather than through launch, so the parameters must be
            // registered by hand for getParameters to see them.
            ParametersImpl.registerParameters(programa, new ParametersImpl(new String[] {"--id=42", "--cnpj=" + pCnpj, "--usuario=ana"}));
            mStage = new Stage();
            programa.start(mStage);
            return null;
        });
        // The scene appears only after the hosting page finishes loading, so the wait must also
        // cover that delay.
        esperar(() -> carregada("Cnpjreva_Solicitacao2.asp"));
    }

    // Presses the request form's button and returns the fields that reach the hosting web app.
    private static List<String> consultar(String pCnpj) throws Exception {

        abrir(pCnpj);
        // Clears output left by earlier tests before this submit.
        mSaida.reset();
        fx(() -> mReceita.executeScript("document.forms[0].submit()"));
        esperar(() -> carregada("Cnpjreva_Comprovante.asp"));

        // The fields arrive on a separate request after the proof page loads. This waits up to 50
        // × 100 ms = 5 s and stops at the first byte; each server request prints all its lines in
        // one call.
        for (int i = 0; i < 50 && mSaida.size() == 0; i++) {

            Thread.sleep(100);
        }
        String saida = mSaida.toString(StandardCharsets.UTF_8);
        // \R matches the line separator the server uses on any platform.
        return saida.isEmpty() ? List.of() : Arrays.asList(saida.split("\\R"));
    }

    private static boolean carregada(String pPagina) {

        // Before the hosting page loads, no scene has been set yet.
        if (mStage.getScene() == null) {
            return false;
        }
        mReceita = ((Browser) mStage.getScene().getRoot()).webEngine;
        // Checking the location as well as SUCCEEDED keeps the earlier page's finished load from
        // matching.
        return mReceita.getLoadWorker().getState() == Worker.State.SUCCEEDED && mReceita.getLocation().endsWith(pPagina);
    }

    private static void esperar(Callable<Boolean> pCondicao) throws Exception {

        // A 30 s limit; after that the assertion fails the test.
        long limite = System.currentTimeMillis() + 30000;

        while (!fx(pCondicao)) {

            assertTrue(System.currentTimeMillis() < limite, "timed out");
            Thread.sleep(100);
        }
    }

    private static <T> T fx(Callable<T> pTarefa) throws Exception {

        // WebEngine and Stage must be touched on the FX thread. get waits up to 30 s and rethrows
        // a task failure wrapped in ExecutionException.
        FutureTask<T> tarefa = new FutureTask<T>(pTarefa);
        Platform.runLater(tarefa);
        return tarefa.get(30, TimeUnit.SECONDS);
    }
}
