<?xml version="1.0"?>
<!DOCTYPE Profile SYSTEM "Profile.dtd">
<!-- Cashier profile: collectPayment sends ACCEPTPAYMENT of a card payment (OfflineCard cassette);
     {name} is replaced by the environment value of that name. -->
<Profile useWallet="false" enableTrace="true">
  <CollectPayment>
    <Parameter name="MERCHANTNUMBER"><CharacterText>{merchantNumber}</CharacterText></Parameter>
    <Parameter name="ORDERNUMBER"><CharacterText>{orderNumber}</CharacterText></Parameter>
    <Parameter name="AMOUNT"><CharacterText>{amount}</CharacterText></Parameter>
    <Parameter name="CURRENCY"><CharacterText>840</CharacterText></Parameter>
    <Parameter name="AMOUNTEXP10"><CharacterText>-2</CharacterText></Parameter>
    <Parameter name="PAYMENTTYPE"><CharacterText>OfflineCard</CharacterText></Parameter>
    <Parameter name="$BRAND"><CharacterText>{brand}</CharacterText></Parameter>
    <Parameter name="$PAN" sensitive="true"><CharacterText>{pan}</CharacterText></Parameter>
    <Parameter name="$EXPIRY"><CharacterText>{expiry}</CharacterText></Parameter>
  </CollectPayment>
</Profile>
