# On/off control section: the device's variable and its call.
name = params[0].getDeviceName()
thePlugin.writeVariables('<variable name="%s" type="OnOff"/>' % name)
thePlugin.writeProgram('<pou name="%s_Control">%s(Auto := TRUE);</pou>' % (name, name))
