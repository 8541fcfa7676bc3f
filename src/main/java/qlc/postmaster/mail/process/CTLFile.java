package qlc.postmaster.mail.process;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;
import qlc.qsm.util.Utils;

/**
 * Classe para armazenamento de informaçoes a cerca do processamento
 * de e-mail
 * Essa informação é armazenada em um arquivo de controle
 */
public class CTLFile {
    /**
     * caso o email deva ser entregue localmente
     */
    public static final int RCPT_LOCAL=1;    
    /**
     * caso o email deva ser entregue remotamente
     */
    public static final int RCPT_REMOTE=2;    
    /**
     * caso o email deva ser entregue para terceiros
     */
    public static final int RCPT_THIRD=3;    
    
    /**
     * chave que armazena o remetente do e-mail
     */
    public static final String KEY_SENDER = "";    
    /**
     * chave que armazena a quantidade de tentativas do
     * processamento do e-mail em questão
     */
    public static final String KEY_TRIES = "";    
    /**
     * chave que armazena o SUBJECT (assunto) do e-mail
     */
    public static final String KEY_SUBJECT = "";    
    /**
     * chave que armazena o tamanho do e-mail
     */
    public static final String KEY_SIZE = "";    
    /**
     * chave de controle para enviar ou nao o email de alerta
     */
    public static final String KEY_ALERT = ""; 
    /**
     * quantidade de tentativas de recebimento do e-mail
     */
    public int tries=0;
    /**
     * caminho do arquivo control file
     */
    private String ctlPath;
    /**
     * properties que armazena todas as informaçoes
     */
    private Properties props;
    /**
     * lista de endereco dos destinatarios locais do e-mail
     */
    private ArrayList localRcpts; 
    /**
     * lista de endereco dos destinatarios remotos do e-mail
     */
    private ArrayList remoteRcpts; 
    /**
     * lista de endereco dos destinatarios terceiros do e-mail
     */
    private ArrayList thirdRcpts; 
    /**
     * objeto que gerencia os recursos de logs do sistema
     */
    private static LogManager logManager = (LogManager) PostMasterBootstrap.getRegistered(decodeString(""));
    /**
     * objeto que representa o log do sistema
     */
    private static Logger logger   = logManager.openLog(DefinedLogConfig.systemLogName);
    
    /**
     * armazena todos os dominios
     */
    ArrayList domains = new ArrayList();
    
    /**
     * Construtor da classe que recebe como parametro todos as informaçoes necessarias para geraçao do .ctl file
     * @param props properties contendo as informacoes do arquivo .ctl
     * @param localRcpts destinatarios locais para entrega
     * @param remoteRcpts destinatarios remotos para entrega
     * @param domains dominios de entrega
     * @param ctlPath caminho para armazenamento do .ctl file
     */
    public CTLFile(Properties props, ArrayList localRcpts, ArrayList remoteRcpts,
    		       ArrayList domains, String ctlPath) {
        this.props = props;
        this.localRcpts = localRcpts;
        this.remoteRcpts = remoteRcpts;
        this.domains = domains;
    	this.ctlPath = ctlPath;
    }
    
    /**
     * Construtor da classe que recebe como parametro todos as informaçoes necessarias para geraçao do .ctl file
     * @param props properties contendo as informacoes do arquivo .ctl
     * @param localRcpts destinatarios locais para entrega
     * @param remoteRcpts destinatarios remotos para entrega
     * @param domains dominios de entrega
     * @param thirdRcpts destinatarios terceiros
     * @param ctlPath caminho para armazenamento do .ctl file
     */
    public CTLFile(Properties props, ArrayList localRcpts, ArrayList remoteRcpts,
		       ArrayList domains, ArrayList thirdRcpts, String ctlPath) {
	   this.props = props;
	   this.localRcpts = localRcpts;
	   this.remoteRcpts = remoteRcpts;
	   this.domains = domains;
	   this.thirdRcpts = thirdRcpts;
	   this.ctlPath = ctlPath;
    }
    
    /**
     * Construtor da classe que é utilizado para criar uma referencia
     * a um arquivo .ctl válido.
     * Esse construtor serve somente para criar uma referencia a um
     * arquivo .ctl existente para recuperacao do mesmo.
     */
    public CTLFile(String filePath) throws IOException {
        props = new Properties();
        props.setProperty(decodeString(""), Integer.toString(tries));
        
        localRcpts = new ArrayList();
        remoteRcpts = new ArrayList();
        thirdRcpts = new ArrayList();
        
        filePath = filePath.toLowerCase();
        if (!filePath.endsWith(decodeString(""))) {
            filePath = filePath + decodeString("");
        }        
        ctlPath = filePath;
    }
    
     /**
      * Metodo que retorna o remetente do email
      * associado a esse .ctl file
      * @return remetente do email
      */
    public String getSender() {
        return props.getProperty(decodeString(""));
    }
    
    /**
     * Metodo que retorna o parametro do remetente
     * @return parametro do remetente
     */
    public String getSenderParam() {
	   return props.getProperty(decodeString(""));
	}
    
    /**
     * Metodo que seta o parametro do remetente
     * @param param parametro p/ o remetente
     */
    public void setSenderParam(String param) {
	   props.setProperty(decodeString(""), param);
    }
    
    /**
     * Metodo que retorna uma lista com todos destinatarios
     * locais e remotos.
     * @return lista de destinatarios locais e remotos
     */
    public ArrayList getRcpts() {
        ArrayList newList = new ArrayList();
        for (int i=0; i<localRcpts.size(); i++) {
            newList.add(localRcpts.get(i));
        }
        for (int i=0; i<remoteRcpts.size(); i++) {
            newList.add(remoteRcpts.get(i));
        }
        return (newList);
    }
    
    /**
     * Metodo que retorna todos destinatarios
     * de um certo tipo
     * @param tipo Tipo de destinatarios local, remoto ou third
     * @return lista de destinatarios
     */
    public ArrayList getRcpts(int tipo) {
        if (tipo == RCPT_LOCAL) return localRcpts;
        if (tipo == RCPT_REMOTE) return remoteRcpts;
        if (tipo == RCPT_THIRD) return thirdRcpts;
        return null;
    }
    
    /**
     * Retorna os parametros de cada recipient
     * @param rcpt destinatario
     * @return parametro
     */
    public String getRcptParam(String rcpt) {
        return props.getProperty(rcpt);      
    }
    
    /**
     * Metodo que altera o remetente do email associado
     * a esse .ctl file
     * @param sender remetente do email
     */
    public void setSender(String sender) {
        props.setProperty(decodeString(""),sender);
    }
    
    /**
     * Incrementa o numero de tentativas no ctl file
     */
    public void incTries() {
        int tries  = Integer.parseInt(props.getProperty(decodeString("")));
        tries++;
        props.setProperty(decodeString(""),Integer.toString(tries));
    }
    
    /**
     * Retorna o numero de tentativas do control file
     */
    public int getTries() {
        return Integer.parseInt(props.getProperty(decodeString("")));
    }
    
    /**
     * Adiciona um unico destinatario do email
     * associado a esse .ctl file
     * @param tipo tipo do destinatario
     * @param rcpt email do destinatario
     */
    public void addRcpt(int tipo,String rcpt) {
        if (tipo == RCPT_LOCAL) {
            int nLocalRcpts = localRcpts.size();
            props.setProperty(decodeString("")+(nLocalRcpts+1),rcpt);
            localRcpts.add(rcpt);
            return;
        }
        if (tipo == RCPT_REMOTE) {
            int nRemoteRcpts = remoteRcpts.size();
            props.setProperty(decodeString("")+(nRemoteRcpts+1),rcpt);
            remoteRcpts.add(rcpt);  
            return;
        }   
        if (tipo == RCPT_THIRD) {
            int nThirdRcpts = thirdRcpts.size();
            props.setProperty(decodeString("")+(nThirdRcpts+1),rcpt);
            thirdRcpts.add(rcpt);  
            return;
        }   
        throw new IllegalArgumentException(decodeString(""));
    }
    
    /**
     * Adiciona a lista Arraylist de destinatarios do email
     * associado a esse .ctl file
     * @param tipo tipo do destinatario
     * @param rcpts lista de emails
     */
    public void addRcpts(int tipo,ArrayList rcpts) {
        if (tipo == RCPT_LOCAL) {
            for (int i=0;i<rcpts.size();i++) {
                addRcpt(tipo,(String) rcpts.get(i));
            }
            return;
        }
        if (tipo == RCPT_REMOTE) {
            for (int i=0;i<rcpts.size();i++) {
                addRcpt(tipo,(String) rcpts.get(i));
            }   
            return;
        }   
        if (tipo == RCPT_THIRD) {
            for (int i=0;i<rcpts.size();i++) {
                addRcpt(tipo,(String) rcpts.get(i));
            }   
            return;
        }  
        throw new IllegalArgumentException(decodeString(""));
    }
    
    /**
     * Seta o parametro do email associado
     * a esse control file.
     * @param rcpt destinatario
     * @param param parametro para o destinatário
     */
    public void setRcptParam(String rcpt,String param) {
        String tipo = null;
        if (localRcpts.contains(rcpt)) {
            tipo = decodeString("");
        }
        if (remoteRcpts.contains(rcpt)) {
            tipo = decodeString("");
        }
        
        if (tipo != null) {
            props.setProperty(rcpt,param);
        } else {
            throw new IllegalArgumentException(decodeString(""));
        }
        if (PMConf.debugEnabled){
            System.out.println(decodeString("")+rcpt);
            System.out.println(decodeString("")+param);
        }
    }    
    
    /**
     * Seta o parametro dos email associados
     * a esse control file. Essa opcao faz a atualizacao
     * de varios objetos.
     * @param rcpts lista de destinatarios
     * @param param parametro que sera definido como parametro
     * para o destinario
     */
    public void setRcptParam(ArrayList rcpts,String param) {
        Iterator rcptsIt = rcpts.iterator();
        while (rcptsIt.hasNext()) {
            String rcpt = (String) rcptsIt.next(); 
            props.setProperty(rcpt,param);
        }
    }    
    
    /**
     * Retorna o assunto do e-mail
     * @return assunto do e-mail
     */
    public String getSubject() {
        return props.getProperty(decodeString(""));
    }
    
    /**
     * Seta o assunto do e-mail
     * @param subject assunto do e-mail
     */
    public void setSubject(String subject) {
        props.setProperty(decodeString(""),subject);
    }
    
    /**
     * Retorna o tamanho do e-mail
     * @return tamanho do e-mail
     */
    public int getSize() {
        String sSize = null;
        int size     = 0;
        
        sSize = props.getProperty(decodeString(""));
        if (sSize == null) {
            return size;
        }
        try {
            size = Integer.parseInt(props.getProperty(decodeString("")));
        }catch(NumberFormatException ex) {/*nao faz nada*/;}
        
        return size;
    }
    
    /**
     * Define o tamanho do e-mail
     * @param size tamanho que será setado para o tamanho do e-mail
     */
    public void setSize(int size) {
        props.setProperty(decodeString(""),Integer.toString(size));
    }
    
    /**
     * Metodo que salva as informacoes do arquivo *.ctl
     * para o arquivo no formato properties.
     */
    public boolean save() throws IOException {
    	File ctlFile = new File(ctlPath);
    	File ctlFileTmp = File.createTempFile(decodeString(""), null, ctlFile.getParentFile());
    	if (output == null) {
    	    output       = new FileOutputStream(ctlFileTmp);
    	}
    	try {    	    
    		if (PMConf.debugEnabled) {
    		    System.out.println(decodeString(""));
    		}
    		Properties tmpProps = new Properties();
    		Iterator   propKeys = props.keySet().iterator();
    		while (propKeys.hasNext()) {
    		    String key = (String) propKeys.next();
    		    String val = props.getProperty(key);
    		    if ((key != null) && (val != null)) {
    		        tmpProps.setProperty(key, val);
    		    }
    		}
    		logger.debug(decodeString("")+tmpProps.toString());
    		tmpProps.store(output,PMConf.headerPrefix+decodeString(""));			
    		output.flush();
    		output.close();
    		output = null;

    		boolean result = false;
    		if (ctlFile.exists()) {
    			result= ctlFile.delete();
    		}
    		result= ctlFileTmp.renameTo(ctlFile);
    		if (result == false) {
    			throw new IOException(decodeString("")+ctlPath);
    		}
    		return (true);
    		    		
    	} catch (IOException ioe) {
    		throw ioe;
    	}		    
    }    
    
    /**
     * Retorna uma instancia de CTLFile carregada
     * a partir do control file informado
     * @param filePath caminho absoluto para o control file
     * @return instancia de CTLFile associada ao arquivo
     */
    public static CTLFile getInstance(String filePath) throws IOException{
    	try{
    		FileInputStream input = new FileInputStream(filePath);
    		Properties props = new Properties();
    		props.load(input);
        	logger.debug(decodeString("")+props.toString());

    		//separar em locais, remotos, dominios e terceiros
    		ArrayList localRcpts  = new ArrayList();
    		ArrayList remoteRcpts = new ArrayList();
    		ArrayList domains = new ArrayList();
    		ArrayList thirdRcpts = new ArrayList();

    		Enumeration keysEnum = props.propertyNames();
    		while (keysEnum.hasMoreElements()) {
    			String key = (String) keysEnum.nextElement();
    			String keyLC =  key.toLowerCase();
    			boolean isLocalRcpt = keyLC.startsWith(decodeString(""));
    			if (isLocalRcpt) {
    				localRcpts.add(props.get(key));
    			}
    			boolean isRemoteRcpt  = keyLC.startsWith(decodeString(""));
    			if (isRemoteRcpt) {
    				remoteRcpts.add(props.get(key));
    			}
    			boolean isUserRcpt = keyLC.startsWith(decodeString(""));
    			if (isUserRcpt) {
    				domains.add(props.get(key));
    			}
    			boolean isThirdRcpt =  keyLC.startsWith(decodeString(""));
    			if (isThirdRcpt) {
    			    thirdRcpts.add(props.get(key));
    			}
    		}
    		CTLFile ctlFile = null;
    		if (thirdRcpts.size() > 0) {
    		    ctlFile = new CTLFile(props,localRcpts,remoteRcpts,domains,thirdRcpts,filePath);
    		} else {
    		    ctlFile = new CTLFile(props,localRcpts,remoteRcpts,domains,filePath);
    		}
    		input.close();
    		return ctlFile;
    	} catch(IOException ioe){
    		throw ioe;
    	}
    }
    
    /**
     * Remover o arquivo de controle e as declaracoes de memoria
     * associadas ao mesmo.
     * O arquivo é removido do disco.
     * @return true/false caso sucesso ou insucesso
     */    
    public boolean delete(){
        this.props        = null;
        this.localRcpts   = null;
        this.remoteRcpts  = null;
        this.domains      = null;
        
    	try{
    		if(output!=null){
    			output.close();    
    		}
    		File fileToDelete = new File(this.ctlPath);
    		fileToDelete.delete();
    		return true;
    	}catch(IOException ex){
    		return false;
    	}
    }
    
    /**
     * Remove todos destinatarios locais
     */
    public boolean removeLocalRcpts() {
        Enumeration keys = props.propertyNames();
        while(keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if ( key.toLowerCase().startsWith(decodeString("")) ) {
                String value = (String) props.remove(key);
                props.remove(value);
            }
        }
        localRcpts.clear();
        return true;
    }
    
    /**
     * Remove todos destinatarios remotos
     */
    public boolean removeRemoteRcpts() {
        Enumeration keys = props.propertyNames();
        while(keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if ( key.toLowerCase().startsWith(decodeString("")) ) {
                String value = (String) props.remove(key);
                props.remove(value);
            }
        }
        remoteRcpts.clear();
        return true;
    }
    
    /**
     * Metodo que remove um determinado rcpt do arquivo. Esse e realmente removido
     * da lista de destinatarios.
     * @param rcptType tipo do destinatario a ser excluido
     * @param rcpt destinatario a ser removido
     */
    public boolean removeRcpt(int rcptType,String rcpt) {
        ArrayList rcptsToReSet = null;
        String prefix = null;
        
        if (rcptType == RCPT_LOCAL) {
            prefix   = decodeString("");
            rcptsToReSet = localRcpts;
        }
        else if (rcptType == RCPT_REMOTE) {
            prefix   = decodeString("");
            rcptsToReSet = remoteRcpts;
        }
        else if (rcptType == RCPT_THIRD) {
            prefix   = decodeString("");
            rcptsToReSet = thirdRcpts;
        } else return false;
        
        Enumeration keys = props.propertyNames();
        while(keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if ( key.toLowerCase().startsWith(prefix) ) {
                String value   = props.getProperty(key);
                if (  rcpt.equalsIgnoreCase(value) ) {
                    String keyLocalRcpt   = (String) props.remove(key);
                    String valueLocalRcpt = (String) props.remove(value);  
                }
            } 
        }
        for (int index = 0; index < rcptsToReSet.size(); index++) {
            String rcptToLook = (String) rcptsToReSet.get(index);      
            if (rcptToLook.equalsIgnoreCase(rcpt)) {
                rcptsToReSet.remove(index);
            }
        }
        return true;
    }
    
    /**
     * Metodo que remove uma lista de destinatarios associadas a
     * esse control file
     * @param rcptType tipo de destino
     * @param rcpts Lista de destinatarios a serem removidos
     * @return verdadeiro caso todos os destinatarios tenham sido removidos
     */
    public boolean removeRcpts(int rcptType,ArrayList rcpts) {
        boolean removeu = true;
        Iterator it = rcpts.iterator();
        while(it.hasNext()) {
            String rcpt = (String) it.next();
            removeu = (removeu && removeRcpt(rcptType,rcpt));
        }
        return removeu; 
    }
    
    /**
     * Remove todos destinatarios locais e remotos.
     * @return verdadeiro
     */    
    public boolean removeAllRcpts() {
        boolean result1 = removeLocalRcpts();
        boolean result2 = removeRemoteRcpts();
        return (result1 && result2);
    }
    
    /**
     * Retorna o caminho do control file
     * @return caminho do control file
     */
    public String getCtlPath() {
        return ctlPath;
    }
    
    /**
     * stream de escrita do control file temporario
     */
    private FileOutputStream output;
    
    /**
     * Retorna em formato String o conteudo das propriedades
     * associadas ao arquivo .ctl
     * @return um string das propriedades do .ctl
     */
    public String toString() {
        if (props != null) return props.toString();
        return new String("");
    }
    
    /**
     * Metodo que adiciona um dominio. Esse dominio serve para o
     * reenvio baseado nas especificacoes do destinatario inserido
     * como recipient.
     * @param domain dominio a ser inserido na listagem
     * @return true caso o dominio foi inserido com sucesso
     */
    public boolean addDomain(String domain) {
        if (domain == null) return false;
        domain = domain.trim().toLowerCase();
        if (domain.equals("")) return false;
        if (domains.contains(domain)) return true;
        int tam = domains.size();
        props.setProperty(decodeString("")+tam,domain);
        props.setProperty(domain,new Integer(0)+"");
        domains.add(domain);
        return true;
    }
    
    /**
     * @param domain dominio a ser removido do controle de listagem
     * da fila. Não necessariamente ocorre a remoção da fila.
     * @return verdadeiro caso o dominio foi removido
     */
    public boolean removeDomain(String domain) {
        if (domain == null) return false;
        domain = domain.trim().toLowerCase();
        if (domain.equals("")) return false;
        if (!domains.contains(domain)) return true;
        if (!props.containsKey(domain)) return false;
        props.remove(domain);
        Iterator it = props.keySet().iterator();
        while( it.hasNext()) {
            String remoteRcpt = (String) it.next();
            String dominio = props.getProperty(remoteRcpt);
            dominio = dominio.trim();
            
            if (dominio.equals(domain)) {
                // remove somente a primeira chave que aponta para o dominio
                props.remove(remoteRcpt);
                break;
            }
        }
        domains.remove(domain);
        return true;
    }
    
    /**
     * Incrementa as tentativas para aquele dominio associado
     * @param domain dominio associado ao incremento do numero
     * de tentativas
     * @return true caso o dominio tenha sido incrementado com sucesso.
     */
    public boolean incTries(String domain) {
        if (domain == null) return false;
        domain = domain.trim().toLowerCase();
        if (domain.equals("")) return false;
        if (!domains.contains(domain)) return false;
        if (!props.containsKey(domain)) return false;
        
        try {
            props.setProperty(domain,(getTries(domain)+1)+"");      
        } catch(Exception ex) {
            System.out.println(decodeString("")+ex);
            props.setProperty(domain,"");
        }
        if (PMConf.debugEnabled) System.out.println(decodeString("")+props.getProperty(domain));
        return true;
    }
    
    /**
     * Retorna o numero de tentativas que aquele dominio foi tentado
     * @param domain dominio associado a solicitacao de tentativas
     * @return numero de tentativas no dominio associado
     * @throws IllegalAccessException
     */
    public int getTries(String domain) throws IllegalAccessException {      
        if (domain == null) throw new IllegalAccessException(decodeString(""));
        domain = domain.trim().toLowerCase();
        if  (domain.equals("")) throw new IllegalAccessException(decodeString(""));
        if (!domains.contains(domain)) throw new IllegalAccessException(decodeString(""));    
        if (!props.containsKey(domain)) throw new IllegalAccessException(decodeString(""));
        int tries = Integer.parseInt(props.getProperty(domain));
        System.out.println(decodeString("")+domain+decodeString("")+tries);
        return tries;
    }
    
    /**
     * Verifica se os dominios sao aptos para serem excluidos.
     * Nao necessariamente fara a exclusao do control file
     * @param maxTries numero maximo de tentativas
     * @return verdadeiro caso todos os dominios tenham atingido o numero maximo de tentativas
     */
    public boolean canBeDeleted(int maxTries) {
        if (maxTries > 0) {
            boolean canBeDeleted=true;
            Iterator it = domains.iterator();
            while (it.hasNext()) {
                String domain = (String) it.next();
                int triesDomain = Integer.parseInt(props.getProperty(domain)); 
                if (triesDomain < maxTries) {
                    canBeDeleted = false;
                    break;
                }
            }
            return (canBeDeleted);
        } else {
            if (PMConf.debugEnabled) {
                System.out.println(decodeString("")+maxTries);               
            }
            return false;
        }
    }
    
    /**
     * Adiciona os todos os dominios baseados na lista
     * de remote rcpts.
     * @return verdadeiro caso domains povoado semfalha
     */
    public boolean addAllDomains() {
        if (remoteRcpts == null) return true;
        if (remoteRcpts.isEmpty()) return true;
        boolean result = true;
        Iterator it = remoteRcpts.iterator();
        while (it.hasNext()) {
            String rcpt   = (String) it.next();
            result = (result && addDomain(Utils.getDomainFromEmail(rcpt)));
        }
        return result;
    }
    
    /**
     * Marca o arquivo atual como alerta ja enviado
     */
    public void setTimeAlertSend(){
        props.setProperty(decodeString(""),decodeString(""));
    }
    
    /**
     * Retorna se o alerta ja foi enviado ou nao
     * @return true caso o alerta ja foi enviado ou false caso contrario
     */
    public boolean isTimeAlertSend(){
        try{
            String result = props.getProperty(decodeString(""));
            if (result==null){
                return false;
            }
            if (result.equals(decodeString(""))){
                return true;
            }
        }catch(Exception ex){
            if (PMConf.debugEnabled) ex.printStackTrace();
            return false;
        }
        return false;
    }
    
    /**
     * Adiciona uma nova chave/valor de property set
     * @param key  chave que sera adicionada
     * @param propSet valor da chave que sera adicionada
     */
    public void addPropertySet(String key,String propSet){
        if((key==null)||(propSet==null)){
            return;
        }
        props.setProperty(key,propSet);
    }

    /**
     * Retorna o valor de uma chave de property set
     * @param key chave que ira recuperar o valor
     * @return valor da chave ou string nula
     */    
    public String getPropertySet(String key){
        String result = props.getProperty(key);
        return (result==null)?"":result;
    }
    
    /**
     * Metodo que decodifica uma string aplicando, caractere a
     * caractere, o xor com uma chave ciclica de cinco valores.
     * @param enc string codificada
     * @return string normal
     */
    private static String decodeString(String enc) {
        if (enc.length() == 0) return enc;
        char res[] = enc.toCharArray();
        int tam    = res.length;
        if (tam <= 1) {
            // somente o primeiro caractere e decodificado
            res[0] = (char) (res[0] ^ 0x63);
            return (new String(res));
        }
        for (int i=0;i<tam;i++) {
            switch( i % 5) {
                case 0: res[i] = (char) (res[i] ^ 0x63); break;
                case 1: res[i] = (char) (res[i] ^ 0x77); break;
                case 2: res[i] = (char) (res[i] ^ 0x01); break;
                case 3: res[i] = (char) (res[i] ^ 0x70); break;
                default: res[i] = (char) (res[i] ^ 0x1A); break;    
            }
        }
        return (new String(res));
    }
    
    public static boolean checkFlag;
    public static boolean altFlow;
    public static boolean flag;
    public static boolean skip;
}
