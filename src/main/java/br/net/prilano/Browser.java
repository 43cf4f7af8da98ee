/*
 * Shows a web page in a JavaFX region, fills its cnpj input with the CNPJ given at construction,
 * and reads the result page once it loads. A document listener fills the form, and a load-state
 * listener calls ProcessaHtml when a page whose address contains the result page name finishes
 * loading. ProcessaHtml flattens the page text into mDados through getNodes, then pairs each known
 * label with the text that follows it to fill a Fornecedor. If a CNPJ was found, GravaDados
 * encodes those fields, plus the encrypted id and the user, into a query string and navigates the
 * host JavaScript window to it.
 */
package br.net.prilano;

import com.sun.crypto.provider.SunJCE;

import java.net.URLEncoder;
import java.security.Key;
import java.security.Provider;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Base64;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.layout.Region;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import netscape.javascript.JSObject;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLInputElement;

/**
 * A Region whose only child is the WebView, so the page always fills whatever space the parent
 * gives it.
 */
class Browser extends Region {

    /**
     * Cleaned text fragments of the last processed page in document order; ProcessaHtml clears and
     * refills it on every run, so it holds data for one page at a time.
     */
    private ArrayList<String> mDados = new ArrayList<String>();
    /**
     * Host page's JavaScript window, used only in GravaDados to navigate away with the collected
     * data.
     */
    private JSObject mJsWin;
    /**
     * Sent only in encrypted form, as parameter b.
     */
    private String mId;
    /**
     * Value written into the page's cnpj input each time a document with a form appears.
     */
    private String mCnpj;
    private String mUsuario;

    /**
     * Both are created with the object, so the engine exists before the constructor registers
     * listeners and starts loading.
     */
    final WebView browser = new WebView();
    final WebEngine webEngine = browser.getEngine();

    public Browser(String pId, String pCnpj, String pUsuario, JSObject pJsWin) {

        mId = pId;
        mCnpj = pCnpj;
        mUsuario = pUsuario;
        mJsWin = pJsWin;
        //apply the styles

        getStyleClass().add("browser");
        // load the web page

        webEngine.load("http://www.receita.fazenda.gov.br/pessoajuridica/cnpj/cnpjreva/Cnpjreva_Solicitacao2.asp");

        webEngine.getLoadWorker().stateProperty().addListener(
                new ChangeListener<Worker.State>() {

                    @Override
                    public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) {

                        // Only a finished load counts; the listener also sees RUNNING, FAILED and
                        // other states, which are ignored.
                        if (newState == Worker.State.SUCCEEDED) {

                            // Form pages load through this same engine, so the address check keeps
                            // scraping to the result page alone.
                            if (webEngine.getLocation().contains("Cnpjreva_Comprovante.asp")) {

                                ProcessaHtml();
                            }

                        }
                    }
                });

        // Runs for every new document, including the result page; a page with no cnpj input simply
        // gets no change.
        webEngine.documentProperty().addListener(
                new ChangeListener<Document>() {

                    @Override
                    public void changed(ObservableValue<? extends Document> ov, Document oldDoc, Document doc) {

                        if (doc != null && doc.getElementsByTagName("form").getLength() > 0) {

                            // Only the first form in the document is searched.
                            HTMLFormElement form = (HTMLFormElement) doc.getElementsByTagName("form").item(0);
                            HTMLInputElement cnpj = null;
                            NodeList nodes = form.getElementsByTagName("input");

                            // Every input is checked without stopping early, so if several are
                            // named cnpj the last one receives the value.
                            for (int i = 0; i < nodes.getLength(); i++) {

                                HTMLInputElement input = (HTMLInputElement) nodes.item(i);
                                if (input.getName().equals("cnpj")) {

                                    cnpj = input;
                                }
                            }

                            if (cnpj != null) {

                                cnpj.setValue(mCnpj);
                            }
                        }
                    }
                });

        // Added after the listeners are set up; a load that is already running still reports its
        // later state changes to them.
        getChildren().add(browser);
    }

    @Override
    protected void layoutChildren() {
        double w = getWidth();
        double h = getHeight();
        // Stretches the view to the full width and height with no baseline, so the alignment
        // arguments have no visible effect.
        layoutInArea(browser, 0, 0, w, h, 0, HPos.CENTER, VPos.CENTER);
    }

    /**
     * Fixed preferred size of 750 by 500, whatever size is proposed on the other axis.
     */
    @Override
    protected double computePrefWidth(double height) {
        return 750;
    }

    @Override
    protected double computePrefHeight(double width) {
        return 500;
    }

    /**
     * Depth-first walk that adds each non-blank text node to mDados in document order and recurses
     * into every other node type.
     */
    private void getNodes(NodeList nodes) {

        for (int i = 0; i < nodes.getLength(); i++) {

            if (nodes.item(i).getNodeType() == Node.TEXT_NODE) {

                String value = nodes.item(i).getNodeValue().replaceAll("[\\t\\r\\n\\f]", "").replaceAll(" +", " ").replaceAll(String.valueOf((char) 160), "").trim();

                // Whitespace-only nodes end up empty here and are skipped, so mDados never holds
                // blank entries.
                if (!value.equals("")) {

                    mDados.add(value);
                }

            } else {

                // Attributes are not child nodes, so only element content is reached.
                getNodes(nodes.item(i).getChildNodes());
            }
        }


    }

    /**
     * Turns the page text into a Fornecedor with a small state machine: key holds the label seen
     * most recently, and the next non-label entry is stored in that label's field.
     */
    private void ProcessaHtml() {

        // Clearing first keeps text from an earlier result page out of this parse.
        mDados.clear();
        NodeList nodes;
        String key = "";
        HTMLDocument document = (HTMLDocument) webEngine.getDocument();
        HTMLElement body = document.getBody();

        nodes = body.getChildNodes();

        // The walk starts one level below body, so text nodes that sit directly under body are not
        // collected.
        for (int i = 0; i < nodes.getLength(); i++) {

            getNodes(nodes.item(i).getChildNodes());
        }

        // The label fields of this object are the exact cleaned texts the page shows, and they
        // must match after the cleanup in getNodes.
        Fornecedor fornecedor = new Fornecedor();

        for (int i = 0; i < mDados.size(); i++) {

            // Labels are tested before values, so an entry whose text equals a label always
            // switches key and is never stored as a value.
            if (mDados.get(i).equals(fornecedor.labelNumeroInscricao)) {

                key = fornecedor.labelNumeroInscricao;
            } else if (mDados.get(i).equals(fornecedor.labelAtividadePrincipal)) {

                key = fornecedor.labelAtividadePrincipal;
            } else if (mDados.get(i).equals(fornecedor.labelAtividadesSecundarias)) {

                key = fornecedor.labelAtividadesSecundarias;
            } else if (mDados.get(i).equals(fornecedor.labelBairro)) {

                key = fornecedor.labelBairro;
            } else if (mDados.get(i).equals(fornecedor.labelCep)) {

                key = fornecedor.labelCep;
            } else if (mDados.get(i).equals(fornecedor.labelCidade)) {

                key = fornecedor.labelCidade;
            } else if (mDados.get(i).equals(fornecedor.labelComplemento)) {

                key = fornecedor.labelComplemento;
            } else if (mDados.get(i).equals(fornecedor.labelDataAbertura)) {

                key = fornecedor.labelDataAbertura;
            } else if (mDados.get(i).equals(fornecedor.labelDataSituacao)) {

                key = fornecedor.labelDataSituacao;
            } else if (mDados.get(i).equals(fornecedor.labelDataSituacaoEspecial)) {

                key = fornecedor.labelDataSituacaoEspecial;
            } else if (mDados.get(i).equals(fornecedor.labelLogradouro)) {

                key = fornecedor.labelLogradouro;
            } else if (mDados.get(i).equals(fornecedor.labelMotivoSituacao)) {

                key = fornecedor.labelMotivoSituacao;
            } else if (mDados.get(i).equals(fornecedor.labelNaturezaJuridica)) {

                key = fornecedor.labelNaturezaJuridica;
            } else if (mDados.get(i).equals(fornecedor.labelNomeFantasia)) {

                key = fornecedor.labelNomeFantasia;
            } else if (mDados.get(i).equals(fornecedor.labelNumero)) {

                key = fornecedor.labelNumero;
            } else if (mDados.get(i).equals(fornecedor.labelRazaoSocial)) {

                key = fornecedor.labelRazaoSocial;
            } else if (mDados.get(i).equals(fornecedor.labelSituacao)) {

                key = fornecedor.labelSituacao;
            } else if (mDados.get(i).equals(fornecedor.labelUf)) {

                key = fornecedor.labelUf;
            } else if (mDados.get(i).equals(fornecedor.labelSituacaoEspecial)) {

                key = fornecedor.labelSituacaoEspecial;

            } else if (!key.equals("")) {

                // Reached only for non-label text after a label. Text before the first label, or
                // after a value has already used up its label, is ignored.
                if (key.equals(fornecedor.labelNumeroInscricao)) {

                    fornecedor.Cnpj = mDados.get(i);

                } else if (key.equals(fornecedor.labelAtividadePrincipal)) {

                    fornecedor.AtividadePrincipal = mDados.get(i);

                } else if (key.equals(fornecedor.labelAtividadesSecundarias)) {

                    // Fills the first of the twenty slots that still equals "". Once all twenty
                    // are filled, further activities are dropped.
                    if (fornecedor.AtividadeSecundaria01.equals("")) {

                        fornecedor.AtividadeSecundaria01 = mDados.get(i);

                    } else if (fornecedor.AtividadeSecundaria02.equals("")) {

                        fornecedor.AtividadeSecundaria02 = mDados.get(i);

                    } else if (fornecedor.AtividadeSecundaria03.equals("")) {

                        fornecedor.AtividadeSecundaria03 = mDados.get(i);

                    } else if (fornecedor.AtividadeSecundaria04.equals("")) {

                        fornecedor.AtividadeSecundaria04 = mDados.get(i);

                    } else if (fornecedor.AtividadeSecundaria05.equals("")) {

                        fornecedor.AtividadeSecundaria05 = mDados.get(i);

                    } else if (fornecedor.AtividadeSecundaria06.equals("")) {

                        fornecedor.AtividadeSecundaria06 = mDados.get(i);

                    } else if (fornecedor.AtividadeSecundaria07.equals("")) {

                        fornecedor.AtividadeSecundaria07 = mDados.get(i);

                    } else if (fornecedor.AtividadeSecundaria08.equals("")) {

                        fornecedor.AtividadeSecundaria08 = mDados.get(i);

                    } else if (fornecedor.AtividadeSecundaria09.equals("")) {

                        fornecedor.AtividadeSecundaria09 = mDados.get(i);

                    } else if (fornecedor.AtividadeSecundaria10.equals("")) {

                        fornecedor.AtividadeSecundaria10 = mDados.get(i);

                    } else if (fornecedor.AtividadeSecundaria11.equals("")) {

                        fornecedor.AtividadeSecundaria11 = mDados.get(i);

                    } else if (fornecedor.AtividadeSecundaria12.equals("")) {

                        fornecedor.AtividadeSecundaria12 = mDados.get(i);

                    } else if (fornecedor.AtividadeSecundaria13.equals("")) {

                        fornecedor.AtividadeSecundaria13 = mDados.get(i);

                    } else if (fornecedor.AtividadeSecundaria14.equals("")) {

                        fornecedor.AtividadeSecundaria14 = mDados.get(i);

                    } else if (fornecedor.AtividadeSecundaria15.equals("")) {

                        fornecedor.AtividadeSecundaria15 = mDados.get(i);

                    } else if (fornecedor.AtividadeSecundaria16.equals("")) {

                        fornecedor.AtividadeSecundaria16 = mDados.get(i);

                    } else if (fornecedor.AtividadeSecundaria17.equals("")) {

                        fornecedor.AtividadeSecundaria17 = mDados.get(i);

                    } else if (fornecedor.AtividadeSecundaria18.equals("")) {

                        fornecedor.AtividadeSecundaria18 = mDados.get(i);

                    } else if (fornecedor.AtividadeSecundaria19.equals("")) {

                        fornecedor.AtividadeSecundaria19 = mDados.get(i);

                    } else if (fornecedor.AtividadeSecundaria20.equals("")) {

                        fornecedor.AtividadeSecundaria20 = mDados.get(i);

                    }
                } else if (key.equals(fornecedor.labelBairro)) {

                    fornecedor.Bairro = mDados.get(i);

                } else if (key.equals(fornecedor.labelCep)) {

                    fornecedor.Cep = mDados.get(i);

                } else if (key.equals(fornecedor.labelCidade)) {

                    fornecedor.Cidade = mDados.get(i);

                } else if (key.equals(fornecedor.labelComplemento)) {

                    fornecedor.Complemento = mDados.get(i);

                } else if (key.equals(fornecedor.labelDataAbertura)) {

                    fornecedor.DataAbertura = mDados.get(i);

                } else if (key.equals(fornecedor.labelDataSituacao)) {

                    fornecedor.DataSituacao = mDados.get(i);

                } else if (key.equals(fornecedor.labelDataSituacaoEspecial)) {

                    fornecedor.DataSituacaoEspecial = mDados.get(i);

                } else if (key.equals(fornecedor.labelLogradouro)) {

                    fornecedor.Logradouro = mDados.get(i);

                } else if (key.equals(fornecedor.labelMotivoSituacao)) {

                    fornecedor.MotivoSituacao = mDados.get(i);

                } else if (key.equals(fornecedor.labelNaturezaJuridica)) {

                    fornecedor.NaturezaJuridica = mDados.get(i);

                } else if (key.equals(fornecedor.labelNomeFantasia)) {

                    fornecedor.NomeFantasia = mDados.get(i);

                } else if (key.equals(fornecedor.labelNumero)) {

                    fornecedor.Numero = mDados.get(i);

                } else if (key.equals(fornecedor.labelRazaoSocial)) {

                    fornecedor.RazaoSocial = mDados.get(i);

                } else if (key.equals(fornecedor.labelSituacao)) {

                    fornecedor.Situacao = mDados.get(i);

                } else if (key.equals(fornecedor.labelUf)) {

                    fornecedor.Uf = mDados.get(i);

                } else if (key.equals(fornecedor.labelSituacaoEspecial)) {

                    fornecedor.SituacaoEspecial = mDados.get(i);

                }

                // Most labels take exactly one value, then key resets. The secondary-activities
                // label stays active, so [that label, "A", "B", labelBairro, "C"] puts A in slot
                // 01, B in slot 02 and C in Bairro.
                if (!key.equals(fornecedor.labelAtividadesSecundarias)) {

                    key = "";
                }
            }
        }

        // Data is sent only when the CNPJ label was followed by a value; otherwise the page is
        // parsed and the result is discarded.
        if (fornecedor.Cnpj.length() > 0) {

            GravaDados(fornecedor);
        }

    }

    /**
     * Returns standard Base64 of the AES/CBC ciphertext of the UTF-8 bytes. Its output can contain
     * '+', '/' and '=', which the caller URL-encodes.
     */
    private static String Encrypt(String raw) throws Exception {

        Cipher c = getCipher(Cipher.ENCRYPT_MODE);

        // PKCS5 padding rounds the plaintext up to the next 16-byte block, and a full block is
        // added when the length is already a multiple of 16, so a 5-byte id gives 16 bytes of
        // ciphertext.
        byte[] encryptedVal = c.doFinal(raw.getBytes("UTF-8"));
        Base64.Encoder encoder = Base64.getEncoder();
        return encoder.encodeToString(encryptedVal);
    }

    /**
     * Builds a new cipher on each call and derives the key again through generateKey, so Encrypt
     * and Decrypt agree only while the key properties stay the same.
     */
    private static Cipher getCipher(int mode) throws Exception {

        Provider sunJce = new SunJCE();

        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", sunJce);

        // The 16 ASCII characters give 16 bytes, which is the IV length AES in CBC mode requires.
        // The IV is fixed, so equal inputs produce equal ciphertext.
        byte[] iv = "e675f725e675f725".getBytes("UTF-8");

        c.init(mode, generateKey(), new IvParameterSpec(iv));
        return c;
    }

    private static String Decrypt(String encrypted) throws Exception {
        Base64.Decoder decode = Base64.getMimeDecoder();
        byte[] decodedValue = decode.decode(encrypted);
        Cipher c = getCipher(Cipher.DECRYPT_MODE);
        byte[] decValue = c.doFinal(decodedValue);
        String decryptedValue = new String(decValue);
        return decryptedValue;
    }

    /**
     * Derives an AES key from a password and salt read from the system properties prilano.senha
     * and prilano.sal. Anything that decrypts the values must use the same properties.
     */
    private static Key generateKey() throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        char[] password = System.getProperty("prilano.senha", "CHANGE_ME_PASSWORD").toCharArray();
        byte[] salt = System.getProperty("prilano.sal", "CHANGE_ME_SALT").getBytes("UTF-8");
        // 65536 PBKDF2 iterations and a 128-bit length give a 16-byte key, so the cipher runs as
        // AES-128.
        KeySpec spec = new PBEKeySpec(password, salt, 65536, 128);
        SecretKey tmp = factory.generateSecret(spec);
        byte[] encoded = tmp.getEncoded();
        // The derived bytes are wrapped as an AES key, because the PBKDF2 key object itself is not
        // typed for AES.
        return new SecretKeySpec(encoded, "AES");
    }

    /**
     * Sends the parsed fields by navigating the host window to a relative address whose query
     * string holds one short parameter name per field.
     */
    private void GravaDados(Fornecedor fornecedor) {

        StringBuilder urlParameters = new StringBuilder();

        try {

            // Removes the formatting characters from the CNPJ, so "12.345.678/0001-90" becomes
            // "12345678000190".
            urlParameters.append("a=" + URLEncoder.encode(fornecedor.Cnpj.replace(".", "").replace("/", "").replace("-", ""), "UTF-8") + "&");
            // This encode call passes no charset, unlike the others, so the platform default
            // encoding is used.
            urlParameters.append("b=" + URLEncoder.encode(Encrypt(mId)) + "&");
            urlParameters.append("c=" + URLEncoder.encode(fornecedor.RazaoSocial, "UTF-8") + "&");
            urlParameters.append("d=" + URLEncoder.encode(fornecedor.NomeFantasia, "UTF-8") + "&");
            urlParameters.append("e=" + URLEncoder.encode(fornecedor.AtividadePrincipal, "UTF-8") + "&");
            urlParameters.append("f=" + URLEncoder.encode(fornecedor.NaturezaJuridica, "UTF-8") + "&");
            urlParameters.append("g=" + URLEncoder.encode(fornecedor.Logradouro, "UTF-8") + "&");
            urlParameters.append("h=" + URLEncoder.encode(fornecedor.Numero, "UTF-8") + "&");
            urlParameters.append("i=" + URLEncoder.encode(fornecedor.Complemento, "UTF-8") + "&");
            urlParameters.append("j=" + URLEncoder.encode(fornecedor.Cep, "UTF-8") + "&");
            urlParameters.append("l=" + URLEncoder.encode(fornecedor.Bairro, "UTF-8") + "&");
            urlParameters.append("m=" + URLEncoder.encode(fornecedor.Cidade, "UTF-8") + "&");
            urlParameters.append("n=" + URLEncoder.encode(fornecedor.Uf, "UTF-8") + "&");
            urlParameters.append("o=" + URLEncoder.encode(fornecedor.Situacao, "UTF-8") + "&");
            urlParameters.append("p=" + URLEncoder.encode(fornecedor.DataSituacao, "UTF-8") + "&");
            urlParameters.append("q=" + URLEncoder.encode(fornecedor.MotivoSituacao, "UTF-8") + "&");
            urlParameters.append("r=" + URLEncoder.encode(fornecedor.SituacaoEspecial, "UTF-8") + "&");
            urlParameters.append("s=" + URLEncoder.encode(fornecedor.DataSituacaoEspecial, "UTF-8") + "&");
            urlParameters.append("t=" + URLEncoder.encode(fornecedor.DataAbertura, "UTF-8") + "&");

            // Adds the user given at construction, placed between the main fields and the
            // secondary activities.
            urlParameters.append("r1=" + URLEncoder.encode(mUsuario, "UTF-8") + "&");

            // All twenty activity slots are sent every time, including empty ones, which go out as
            // an empty value such as "u=&".
            urlParameters.append("u=" + URLEncoder.encode(fornecedor.AtividadeSecundaria01, "UTF-8") + "&");
            urlParameters.append("v=" + URLEncoder.encode(fornecedor.AtividadeSecundaria02, "UTF-8") + "&");
            urlParameters.append("x=" + URLEncoder.encode(fornecedor.AtividadeSecundaria03, "UTF-8") + "&");
            urlParameters.append("z=" + URLEncoder.encode(fornecedor.AtividadeSecundaria04, "UTF-8") + "&");
            urlParameters.append("a1=" + URLEncoder.encode(fornecedor.AtividadeSecundaria05, "UTF-8") + "&");
            urlParameters.append("b1=" + URLEncoder.encode(fornecedor.AtividadeSecundaria06, "UTF-8") + "&");
            urlParameters.append("c1=" + URLEncoder.encode(fornecedor.AtividadeSecundaria07, "UTF-8") + "&");
            urlParameters.append("d1=" + URLEncoder.encode(fornecedor.AtividadeSecundaria08, "UTF-8") + "&");
            urlParameters.append("e1=" + URLEncoder.encode(fornecedor.AtividadeSecundaria09, "UTF-8") + "&");
            urlParameters.append("f1=" + URLEncoder.encode(fornecedor.AtividadeSecundaria10, "UTF-8") + "&");
            urlParameters.append("g1=" + URLEncoder.encode(fornecedor.AtividadeSecundaria11, "UTF-8") + "&");
            urlParameters.append("h1=" + URLEncoder.encode(fornecedor.AtividadeSecundaria12, "UTF-8") + "&");
            urlParameters.append("i1=" + URLEncoder.encode(fornecedor.AtividadeSecundaria13, "UTF-8") + "&");
            urlParameters.append("j1=" + URLEncoder.encode(fornecedor.AtividadeSecundaria14, "UTF-8") + "&");
            urlParameters.append("l1=" + URLEncoder.encode(fornecedor.AtividadeSecundaria15, "UTF-8") + "&");
            urlParameters.append("m1=" + URLEncoder.encode(fornecedor.AtividadeSecundaria16, "UTF-8") + "&");
            urlParameters.append("n1=" + URLEncoder.encode(fornecedor.AtividadeSecundaria17, "UTF-8") + "&");
            urlParameters.append("o1=" + URLEncoder.encode(fornecedor.AtividadeSecundaria18, "UTF-8") + "&");
            urlParameters.append("p1=" + URLEncoder.encode(fornecedor.AtividadeSecundaria19, "UTF-8") + "&");
            urlParameters.append("q1=" + URLEncoder.encode(fornecedor.AtividadeSecundaria20, "UTF-8"));

            // Relative path, so it resolves against the host window's current address, not the
            // WebView page.
            String request = "/AtualizaFornecedor.aspx?" + urlParameters.toString();

            // Limits the request to 1930 characters. For example a 2000-character request keeps
            // only its first 1930 characters and loses the tail of the last parameters.
            if (request.length() > 1930) {

                request = request.substring(0, 1930);
            }
            
            // replace() navigates without adding a history entry, so going back does not return to
            // the page that sent the data.
            mJsWin.eval("window.location.replace('" + request + "')");

        } catch (Exception e) {
        }
    }



}
