package br.net.prilano;

/**
 * Every value field starts as an empty string rather than null. Each KEY_ constant holds the
 * uppercase Portuguese label, accents included, for the field declared just above it.
 */
class Fornecedor {

    public String Cnpj = "";
    public final String KEY_CNPJ = "NÚMERO DE INSCRIÇÃO";
    public String DataAbertura = "";
    public final String KEY_DATA_ABERTURA = "DATA DE ABERTURA";
    public String RazaoSocial = "";
    public final String KEY_RAZAO_SOCIAL = "NOME EMPRESARIAL";
    public String NomeFantasia = "";
    public final String KEY_NOME_FANTASIA = "TÍTULO DO ESTABELECIMENTO (NOME DE FANTASIA)";
    public String AtividadePrincipal = "";
    public final String KEY_ATIVIDADE_PRINCIPAL = "CÓDIGO E DESCRIÇÃO DA ATIVIDADE ECONÔMICA PRINCIPAL";
    /**
     * The twenty secondary-activity slots share the single label KEY_ATIVIDADE_SECUNDARIA, and
     * there is no slot past the twentieth.
     */
    public String AtividadeSecundaria01 = "";
    public String AtividadeSecundaria02 = "";
    public String AtividadeSecundaria03 = "";
    public String AtividadeSecundaria04 = "";
    public String AtividadeSecundaria05 = "";
    public String AtividadeSecundaria06 = "";
    public String AtividadeSecundaria07 = "";
    public String AtividadeSecundaria08 = "";
    public String AtividadeSecundaria09 = "";
    public String AtividadeSecundaria10 = "";
    public String AtividadeSecundaria11 = "";
    public String AtividadeSecundaria12 = "";
    public String AtividadeSecundaria13 = "";
    public String AtividadeSecundaria14 = "";
    public String AtividadeSecundaria15 = "";
    public String AtividadeSecundaria16 = "";
    public String AtividadeSecundaria17 = "";
    public String AtividadeSecundaria18 = "";
    public String AtividadeSecundaria19 = "";
    public String AtividadeSecundaria20 = "";
    public final String KEY_ATIVIDADE_SECUNDARIA = "CÓDIGO E DESCRIÇÃO DAS ATIVIDADES ECONÔMICAS SECUNDÁRIAS";
    public String NaturezaJuridica = "";
    public final String KEY_NATUREZA_JURIDICA = "CÓDIGO E DESCRIÇÃO DA NATUREZA JURÍDICA";
    public String Logradouro = "";
    public final String KEY_LOGRADOURO = "LOGRADOURO";
    public String Numero = "";
    /**
     * "NÚMERO" also appears inside KEY_CNPJ, so anything matching labels by containment must tell
     * the two apart.
     */
    public final String KEY_NUMERO = "NÚMERO";
    public String Complemento = "";
    public final String KEY_COMPLEMENTO = "COMPLEMENTO";
    public String Cep = "";
    public final String KEY_CEP = "CEP";
    public String Bairro = "";
    public final String KEY_BAIRRO = "BAIRRO/DISTRITO";
    public String Cidade = "";
    public final String KEY_CIDADE = "MUNICÍPIO";
    public String Uf = "";
    public final String KEY_UF = "UF";
    public String Situacao = "";
    /**
     * This label also appears inside KEY_DATA_SITUACAO and KEY_MOTIVO_SITUACAO.
     */
    public final String KEY_SITUACAO = "SITUAÇÃO CADASTRAL";
    public String DataSituacao = "";
    public final String KEY_DATA_SITUACAO = "DATA DA SITUAÇÃO CADASTRAL";
    public String MotivoSituacao = "";
    public final String KEY_MOTIVO_SITUACAO = "MOTIVO DE SITUAÇÃO CADASTRAL";
    public String SituacaoEspecial = "";
    public final String KEY_SITUACAO_ESPECIAL = "SITUAÇÃO ESPECIAL";
    public String DataSituacaoEspecial = "";
    public final String KEY_DATA_SITUACAO_ESPECIAL = "DATA DA SITUAÇÃO ESPECIAL";
}
