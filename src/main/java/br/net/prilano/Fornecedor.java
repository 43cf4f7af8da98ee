package br.net.prilano;

/**
 * Every value field starts as an empty string rather than null. Each label constant holds the
 * uppercase Portuguese label, accents included, for the field declared just above it.
 */
class Fornecedor {

    public String Cnpj = "";
    public final String labelNumeroInscricao = "NÚMERO DE INSCRIÇÃO";
    public String DataAbertura = "";
    public final String labelDataAbertura = "DATA DE ABERTURA";
    public String RazaoSocial = "";
    public final String labelRazaoSocial = "NOME EMPRESARIAL";
    public String NomeFantasia = "";
    public final String labelNomeFantasia = "TÍTULO DO ESTABELECIMENTO (NOME DE FANTASIA)";
    public String AtividadePrincipal = "";
    public final String labelAtividadePrincipal = "CÓDIGO E DESCRIÇÃO DA ATIVIDADE ECONÔMICA PRINCIPAL";
    /**
     * The twenty secondary-activity slots share the single label labelAtividadesSecundarias, and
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
    public final String labelAtividadesSecundarias = "CÓDIGO E DESCRIÇÃO DAS ATIVIDADES ECONÔMICAS SECUNDÁRIAS";
    public String NaturezaJuridica = "";
    public final String labelNaturezaJuridica = "CÓDIGO E DESCRIÇÃO DA NATUREZA JURÍDICA";
    public String Logradouro = "";
    public final String labelLogradouro = "LOGRADOURO";
    public String Numero = "";
    /**
     * "NÚMERO" also appears inside labelNumeroInscricao, so anything matching labels by containment must tell
     * the two apart.
     */
    public final String labelNumero = "NÚMERO";
    public String Complemento = "";
    public final String labelComplemento = "COMPLEMENTO";
    public String Cep = "";
    public final String labelCep = "CEP";
    public String Bairro = "";
    public final String labelBairro = "BAIRRO/DISTRITO";
    public String Cidade = "";
    public final String labelCidade = "MUNICÍPIO";
    public String Uf = "";
    public final String labelUf = "UF";
    public String Situacao = "";
    /**
     * This label also appears inside labelDataSituacao and labelMotivoSituacao.
     */
    public final String labelSituacao = "SITUAÇÃO CADASTRAL";
    public String DataSituacao = "";
    public final String labelDataSituacao = "DATA DA SITUAÇÃO CADASTRAL";
    public String MotivoSituacao = "";
    public final String labelMotivoSituacao = "MOTIVO DE SITUAÇÃO CADASTRAL";
    public String SituacaoEspecial = "";
    public final String labelSituacaoEspecial = "SITUAÇÃO ESPECIAL";
    public String DataSituacaoEspecial = "";
    public final String labelDataSituacaoEspecial = "DATA DA SITUAÇÃO ESPECIAL";
}
