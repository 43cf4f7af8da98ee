/*
 * Stand-in for the Receita Federal CNPJ site and for the hosting web app's side, which can't be
 * reached from here. A small HTTP server on this machine; iniciar() points Java's proxy settings
 * http.proxyHost and http.proxyPort at it, so the WebView's requests for the Receita site arrive
 * here with their full URL. It serves the request form (Cnpjreva_Solicitacao2.asp), the
 * registration proof of the CNPJ posted (Cnpjreva_Comprovante.asp) from the records file named by
 * the setting receita.cadastros (stubs/cadastros.txt by default), the hosting page (/) and the web
 * app's /AtualizaFornecedor.aspx, which prints every field it receives, one a line.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServidorReceita {

    private static final String CABECALHO = "<html><head><meta charset=\"UTF-8\"><title>%s</title></head><body>";

    private static final String LABEL_CNPJ = "NÚMERO DE INSCRIÇÃO";

    public static HttpServer iniciar() throws IOException {

        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);

        servidor.createContext("/", new HttpHandler() {

            @Override
            public void handle(HttpExchange pTroca) throws IOException {

                String caminho = pTroca.getRequestURI().getPath();

                if (caminho.endsWith("/Cnpjreva_Solicitacao2.asp")) {

                    responder(pTroca, String.format(CABECALHO, "Emissão de Comprovante de Inscrição e de Situação Cadastral")
                            + "<form method=\"post\" action=\"Cnpjreva_Comprovante.asp\"><p>CNPJ: <input type=\"text\" name=\"cnpj\">"
                            + " <input type=\"submit\" name=\"submit1\" value=\"Consultar\"></p></form></body></html>");
                } else if (caminho.endsWith("/Cnpjreva_Comprovante.asp")) {

                    String cnpj = campos(new String(pTroca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("cnpj");
                    responder(pTroca, comprovante(cnpj == null ? "" : cnpj.replaceAll("\\D", "")));
                } else if (caminho.equals("/AtualizaFornecedor.aspx")) {

                    StringBuilder linhas = new StringBuilder();

                    for (Map.Entry<String, String> campo : campos(pTroca.getRequestURI().getRawQuery()).entrySet()) {

                        linhas.append(campo.getKey()).append('=').append(campo.getValue()).append(System.lineSeparator());
                    }
                    System.out.print(linhas);
                    responder(pTroca, String.format(CABECALHO, "Fornecedores") + "<p>Fornecedor atualizado.</p></body></html>");
                } else if (caminho.equals("/")) {

                    responder(pTroca, String.format(CABECALHO, "Fornecedores") + "<h1>Cadastro de Fornecedores</h1></body></html>");
                } else {

                    pTroca.sendResponseHeaders(404, -1);
                    pTroca.close();
                }
            }
        });

        servidor.start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(servidor.getAddress().getPort()));
        return servidor;
    }

    // The record of the CNPJ whose digits are given, each label and each value a text of its own
    // inside an element; the same label on several lines in a row is shown once, over its values.
    private static String comprovante(String pCnpj) throws IOException {

        StringBuilder html = new StringBuilder(String.format(CABECALHO, "Comprovante de Inscrição e de Situação Cadastral"));
        String cadastros = Files.readString(Paths.get(System.getProperty("receita.cadastros", "stubs/cadastros.txt")));

        for (String registro : cadastros.split("\\R\\s*\\R")) {

            String[] linhas = registro.trim().split("\\R");

            if (Arrays.stream(linhas).anyMatch(linha -> linha.startsWith(LABEL_CNPJ + ":") && linha.replaceAll("\\D", "").equals(pCnpj))) {

                String labelAnterior = "";

                for (String texto : linhas) {

                    String label = texto.substring(0, texto.indexOf(':'));
                    if (!label.equals(labelAnterior)) {

                        html.append("<p><font size=\"1\">\n\t").append(escapar(label)).append("\n</font>");
                    }
                    html.append("<br><b>\n\t").append(escapar(texto.substring(label.length() + 1).trim())).append("\n</b>");
                    labelAnterior = label;
                }
                return html.append("</body></html>").toString();
            }
        }

        return html.append("<p>Não existe no Cadastro de Pessoas Jurídicas o número de CNPJ informado.</p>"
                + "<p><a href=\"Cnpjreva_Solicitacao2.asp\">Voltar</a></p></body></html>").toString();
    }

    private static String escapar(String pTexto) {

        return pTexto.replace("&", "&amp;").replace("<", "&lt;");
    }

    private static Map<String, String> campos(String pTexto) {

        Map<String, String> campos = new LinkedHashMap<String, String>();

        for (String par : (pTexto == null ? "" : pTexto).split("&")) {

            int igual = par.indexOf('=');
            String valor = igual < 0 ? "" : par.substring(igual + 1);
            try {
                valor = URLDecoder.decode(valor, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // a request cut inside an escape keeps its last value as it came
            }
            campos.put(igual < 0 ? par : par.substring(0, igual), valor);
        }
        return campos;
    }

    private static void responder(HttpExchange pTroca, String pHtml) throws IOException {

        byte[] corpo = pHtml.getBytes(StandardCharsets.UTF_8);
        pTroca.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        pTroca.sendResponseHeaders(200, corpo.length);
        OutputStream saida = pTroca.getResponseBody();
        saida.write(corpo);
        saida.close();
    }
}
